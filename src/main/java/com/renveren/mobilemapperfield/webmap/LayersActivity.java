/*
 * Shows the viewable layers of one WMS server as a multi-choice list and saves the checked layers
 * as that server's queries when the activity is destroyed. The server title and URL come from
 * intent extras. LayersViewModel fetches the capabilities document and keeps it across recreation,
 * so onCreate either starts a request or rebuilds the list from the cached document and restores
 * the list state. Every list rebuild re-checks layers already saved in BackgroundData for this
 * URL. The Download item appears only when the list is empty and idle, as a retry.
 */
package com.renveren.mobilemapperfield.webmap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.renveren.mobilemapperfield.BackgroundData;
import com.renveren.mobilemapperfield.R;
import com.renveren.mobilemapperfield.Tiles.WMS;
import com.renveren.mobilemapperfield.Tiles.WMSQuery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LayersActivity extends ViewModelActivity implements ViewModelStoreOwner, LifecycleOwner {
    public static final String SERVER_TITLE_KEY = "title";
    public static final String URL_KEY = "url";
    /**
     * Bundle key for the ListView's saved state, which carries the checked positions across
     * recreation.
     */
    private static final String CHECKED_LAYERS_KEY = "checked_layers";
    private static final String TAG = "WMS.LayersActivity";
    private Adapter mAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private LayersViewModel mViewModel;

    private ListView getListView() {
        return mListView;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView triggers this callback, so mListView is bound before onCreate goes on to
        // use getListView.
        mListView = (ListView)findViewById(android.R.id.list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wms_layers_activity);
        mProgressBar = findViewById(R.id.connect_progress);
        Intent intent = getIntent();
        mViewModel = new ViewModelProvider(this).get(LayersViewModel.class);
        // Each fetch result hides the spinner and rebuilds the list; a null document, which is
        // what a failure publishes, also shows the no-layers text.
        mViewModel.getLiveDocument().observe(this, document -> {
            mProgressBar.setVisibility(View.GONE);
            updateList(document);
            if(document == null)
                findViewById(R.id.no_supported_layers).setVisibility(View.VISIBLE);
        });
        // A null cached document means no fetch has succeeded yet, including after a failed one,
        // so the extras are copied in and a request is started.
        if(mViewModel.getDocument() == null) {
            mViewModel.setTitle(intent.getStringExtra(SERVER_TITLE_KEY));
            mViewModel.setUrl(intent.getStringExtra(URL_KEY));
            mViewModel.requestData();
        } else {
            updateList(mViewModel.getDocument());
            if(savedInstanceState != null) {
                // Restored after updateList has marked the saved layers, so the checks the user
                // had made before recreation take precedence.
                Parcelable listViewState = savedInstanceState.getParcelable(CHECKED_LAYERS_KEY);
                if(listViewState != null)
                    getListView().onRestoreInstanceState(listViewState);
            }
        }
        mProgressBar.setVisibility(mViewModel.hasActiveRequest()
                ? View.VISIBLE : View.GONE);
        setTitle(mViewModel.getTitle());
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wms_layers, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_download);
        // Download is enabled only when no request is running. It is shown only when the adapter
        // exists and is empty, for example after a failed fetch.
        boolean isEnabled = mViewModel != null && !mViewModel.hasActiveRequest();
        item.setEnabled(isEnabled);
        item.getIcon().setAlpha(isEnabled ? 255 : 130);
        item.setVisible(mAdapter != null && mAdapter.getCount() <= 0 &&
                isEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_download) {
            if(mAdapter != null) {
                // Empties the list before re-requesting, so stale layers are not shown while the
                // new fetch runs.
                mAdapter.setDocument(null);
                mAdapter.notifyDataSetChanged();
            }
            findViewById(R.id.no_supported_layers).setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mViewModel.requestData();
            invalidateOptionsMenu();
        }
        return true;
    }

    /**
     * For every saved query whose URL equals this server's URL, checks each listed layer that the
     * query names. It only adds checks and never clears any.
     */
    private void markActiveItems() {
        BackgroundData data = new BackgroundData(new WeakReference<>(this));
        BackgroundData.WebMap webmap = data.webmap();
        List<WMSQuery> queries = webmap.queries();
        ListView listView = getListView();
        for(WMSQuery query : queries) {
            if(query.url().equals(mViewModel.getUrl())) {
                for(int i = 0; i < mAdapter.getCount(); ++i) {
                    WMS.Layer layer = mAdapter.getItem(i);
                    if(layer != null && query.hasLayer(layer.name()))
                        listView.setItemChecked(mAdapter.getPosition(layer), true);
                }
            }
        }
        data.close();
    }

    private void updateList(final WMS document) {
        if(mAdapter == null) {
            mAdapter = new Adapter(document);
            getListView().setAdapter(mAdapter);
            markActiveItems();
        } else {
            mAdapter.setDocument(document);
            mAdapter.notifyDataSetChanged();
            markActiveItems();
        }
        // With no layers, the message stays as the layout text unless a network error was
        // recorded; in that case it is replaced by the connection_failed mask filled with the
        // server title.
        if(mAdapter.getCount() == 0) {
            findViewById(R.id.no_supported_layers).setVisibility(View.VISIBLE);
            if(!mViewModel.getNetworkError().isEmpty()) {
                TextView tv = findViewById(R.id.no_supported_layers);
                String mask = getString(R.string.connection_failed);
                tv.setText(String.format(Locale.ENGLISH, mask, mViewModel.getTitle()));
            }
        } else {
            findViewById(R.id.no_supported_layers).setVisibility(View.GONE);
        }
        // The list size and request state decide the Download item's visibility, so the menu is
        // rebuilt after every update.
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CHECKED_LAYERS_KEY, getListView().onSaveInstanceState());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving runs on every destroy, including configuration changes, so the stored queries
        // always reflect the current checks.
        store();
    }

    /**
     * Skipped when no document was loaded, so a failed fetch does not overwrite the saved layers.
     */
    private void store() {
        if (mAdapter != null && mViewModel.getLiveDocument().getValue() != null) {
            SparseBooleanArray arr = getListView().getCheckedItemPositions();
            BackgroundData data = new BackgroundData(new WeakReference<>(this));
            BackgroundData.WebMap map = data.webmap();

            List<WMS.Layer> layers = new ArrayList<>(mAdapter.getCount());
            // The checked-position array can also hold entries whose value is false, so only true
            // values are turned into layers and passed, with the server URL, to setQueries.
            for(int i = 0; i < arr.size(); ++i) {
                if(arr.valueAt(i)) {
                    WMS.Layer layer = mAdapter.getItem(arr.keyAt(i));
                    if(layer != null)
                        layers.add(layer);
                }
            }
            map.setQueries(mViewModel.getUrl(), layers);

            data.close();
        }
    }

    /**
     * Presents the document's viewable layers; a null document gives a count of 0, so getItem and
     * getView are only reached when a document is set.
     */
    final private class Adapter extends BaseAdapter {
        private WMS mDocument;

        Adapter(final WMS document) {
            super();
            mDocument = document;
        }

        void setDocument(final WMS document) {
            mDocument = document;
        }

        @Override
        public int getCount() {
            return mDocument != null ? mDocument.getViewableLayers().size() : 0;
        }

        @Override
        public long getItemId(int i) {
            // Every id is 0; the list tracks its checked state by position, not by id.
            return 0;
        }

        @Override
        public WMS.Layer getItem(int i) {
            return mDocument.getViewableLayer(i);
        }

        public int getPosition(WMS.Layer item) {
            // Position is found with indexOf, so it relies on the Layer type's equals.
            return mDocument.getViewableLayers().indexOf(item);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WMS.Layer layer = mDocument.getViewableLayer(i);
            if(view == null) {
                // Recycled rows are reused, and only the text is rebound.
                view = View.inflate(LayersActivity.this, R.layout.wms_layer_item, null);
            }
            TextView text = view.findViewById(android.R.id.text1);
            text.setText(layer.toString());
            return view;
        }
    }
}
