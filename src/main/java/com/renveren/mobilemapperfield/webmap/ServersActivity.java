/*
 * Lists the WMS servers saved in BackgroundData. Tapping a server opens LayersActivity for it, the
 * New item opens AddServerActivity, and a long-press starts an action mode that edits or deletes a
 * single server. One BackgroundData instance is opened in onCreate, used for every read and
 * delete, and closed in onDestroy. onResume reloads the list so that servers added or edited on
 * other screens appear on return.
 */
package com.renveren.mobilemapperfield.webmap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renveren.mobilemapperfield.BackgroundData;
import com.renveren.mobilemapperfield.R;
import com.renveren.mobilemapperfield.Tiles.WMSServer;

import java.lang.ref.WeakReference;
import java.util.List;

public class ServersActivity extends ListActivity {
    private List<WMSServer> mServers;
    private ArrayAdapter<WMSServer> mAdapter;
    /**
     * Opened in onCreate and closed in onDestroy; all reads and deletes on this screen go through
     * it.
     */
    private BackgroundData mData;

    /**
     * Request code passed when opening AddServerActivity to add a server.
     */
    public static final int ADD_NEW_LAYER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = new BackgroundData(new WeakReference<>(this));
        mServers = mData.webmap().servers();
        // Each server is shown through its toString in the wms_layer_item row layout.
        mAdapter = new ArrayAdapter<>(this, R.layout.wms_layer_item, mServers);
        setListAdapter(mAdapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Position of the first item checked in the current action mode; -1 means none yet. It
            // is reset when the mode is created and destroyed.
            private int mSelIndex = -1;

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                // Only the first checked item is remembered; checking another ends the mode. For
                // example, checking row 3 sets the index to 3, then checking row 5 finishes the
                // mode, so edit and delete always act on one server.
                if(mSelIndex < 0) {
                    mSelIndex = i;
                } else {
                    actionMode.finish();
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.servers_list_context, menu);
                mSelIndex = -1;
                return true;
            }

            private void editServerInfo() {
                WMSServer item = mAdapter.getItem(mSelIndex);
                if(item != null) {
                    Intent intent = new Intent(ServersActivity.this, AddServerActivity.class);
                    // Passing the URL puts AddServerActivity into edit mode for this server.
                    intent.putExtra(AddServerActivity.URL_KEY, item.url());
                    startActivity(intent);
                }
            }

            private void deleteServer() {
                WMSServer item = mAdapter.getItem(mSelIndex);
                if(item != null) {
                    // Removes the server from storage by URL, then from the adapter, so the list
                    // updates without a reload.
                    mData.webmap().removeServer(item.url());
                    mAdapter.remove(item);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        deleteServer();
                        break;
                    case R.id.action_edit:
                        editServerInfo();
                        break;
                }
                // The mode ends after any action, which also resets the selection.
                actionMode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                mSelIndex = -1;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is emptied and refilled with a freshly loaded server list, which picks up
        // changes made in AddServerActivity.
        mAdapter.clear();
        mServers = mData.webmap().servers();
        mAdapter.addAll(mServers);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if(mData != null)
            mData.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.layers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_new) {
            Intent intent = new Intent(this, AddServerActivity.class);
            startActivityForResult(intent, ADD_NEW_LAYER);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        WMSServer server = (WMSServer)listView.getAdapter().getItem(position);
        Intent intent = new Intent(this, LayersActivity.class);
        // LayersActivity reads the server URL and title from these extras to fetch and label the
        // layer list.
        intent.putExtra(LayersActivity.URL_KEY, server.url());
        intent.putExtra(LayersActivity.SERVER_TITLE_KEY, server.title());
        startActivity(intent);
    }
}
