/*
 * Lets the user enter a WMS server URL, fetch that server's capabilities, and save the server with
 * the title and abstract it reports. When opened with a non-empty URL_KEY extra, the screen edits
 * that entry: the old URL is prefilled, and saving replaces the entry stored under it. Text edits
 * and each fetch result call invalidateOptionsMenu, so onPrepareOptionsMenu re-derives whether
 * Next and Done are usable. The view model outlives recreation, so a document fetched earlier is
 * shown again through the LiveData observer.
 */
package com.renveren.mobilemapperfield.webmap;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.renveren.mobilemapperfield.BackgroundData;
import com.renveren.mobilemapperfield.R;
import com.renveren.mobilemapperfield.Tiles.WMS;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class AddServerActivity extends ViewModelActivity {
    /**
     * Intent extra key; a non-empty value puts the screen in edit mode for the server stored under
     * that URL.
     */
    public static final String URL_KEY = "server_url";

    private EditText mServerUrl;
    private TextView mServerTitle;
    private TextView mServerDescription;
    private View mProgressBar;
    private AddServerViewModel mViewModel;
    /**
     * URL the screen was opened with; null or empty means a new server is being added, otherwise
     * it is the key used to update the existing entry.
     */
    private String mBaseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_map_add_server);
        mProgressBar = findViewById(R.id.connect_progress);
        mServerTitle = (TextView)findViewById(R.id.title);
        mServerDescription = (TextView)findViewById(R.id.description);
        mServerUrl = (EditText)findViewById(R.id.url);
        mServerUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Whether Next is enabled depends on the field text, so the menu is re-prepared
                // after every edit.
                invalidateOptionsMenu();
            }
        });
        mViewModel = new ViewModelProvider(this).get(AddServerViewModel.class);
        Intent intent = getIntent();
        if(intent != null) {
            mBaseUrl = intent.getStringExtra(URL_KEY);
            if (mBaseUrl != null && !mBaseUrl.isEmpty()) {
                mServerUrl.setText(mBaseUrl);
                // Only the URL is handed over here; nothing is fetched until the user presses
                // Next.
                mViewModel.setUrl(mBaseUrl);
            }
        }
        mViewModel.getDocument().observe(this, this::updateDocumentDetails);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_server, menu);
        return true;
    }

    /**
     * A null document covers two cases: a recorded network error shows the formatted connection
     * message, and an empty error string shows the not-valid-WMS text. In both cases the spinner
     * is hidden and the menu refreshed, because the request has finished.
     */
    void updateDocumentDetails(final WMS document) {
        if(document != null) {
            mServerTitle.setText(document.getTitle());
            mServerDescription.setText(document.getAbstract());
        } else {
            mServerTitle.setText("");
            if(mViewModel.getNetworkError().isEmpty()) {
                mServerDescription.setText(R.string.not_valid_wms);
            } else {
                String mask = getString(R.string.connection_failed);
                // The connection_failed string is a format mask filled with the URL the view model
                // last requested.
                String errorMessage = String.format(Locale.ENGLISH, mask, mViewModel.getUrl());
                mServerDescription.setText(errorMessage);
            }
        }
        mProgressBar.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Clears the previous result, then starts a fetch for the field's current text; invalidating
     * the menu disables Next while the request is in flight.
     */
    private void connectToServer() {
        EditText editText = (EditText)findViewById(R.id.url);
        mServerTitle.setText("");
        mServerDescription.setText("");
        mViewModel.setUrl(editText.getText().toString());
        mViewModel.request();
        mProgressBar.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    /**
     * Does nothing without a document. In edit mode, updateServer gets the old URL as the key
     * together with the new one; otherwise a new entry is added. A BackgroundData is opened and
     * closed per save.
     */
    private void storeServer(final WMS document) {
        if(document != null) {
            BackgroundData data = new BackgroundData(new WeakReference<>(this));
            String url = mServerUrl.getText().toString();
            if(mBaseUrl != null && !mBaseUrl.isEmpty()) {
                data.webmap().updateServer(mBaseUrl, url, "", "", document.getTitle(), document.getAbstract());
            } else {
                data.webmap().addServer(url, "", "", document.getTitle(), document.getAbstract());
            }
            data.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_next:
                connectToServer();
                return true;
            case R.id.action_done:
                // Done is only visible once a document exists, so the save normally receives a
                // non-null value before the screen closes.
                storeServer(mViewModel.getDocument().getValue());
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_next);

        // Next is usable only if the trimmed URL is non-empty and no request is running; a
        // disabled icon is drawn at alpha 130 of 255.
        boolean buttonIsActive = !mServerUrl.getText().toString().trim().isEmpty()
                && !mViewModel.isRequestActive();
        item.setEnabled(buttonIsActive);
        item.getIcon().setAlpha(buttonIsActive ? 255 : 130);

        item = menu.findItem(R.id.action_done);
        WMS document = mViewModel.getDocument().getValue();
        // Done appears only after a capabilities document has been loaded.
        item.setEnabled(document != null);
        item.setVisible(document != null);

        return super.onPrepareOptionsMenu(menu);
    }
}
