package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.renveren.mobilemapperfield.Gis.DataUtils;

/**
 * 
 * Provides a list with a single row per layer of the job.
 *
 */
public class LayerListActivity extends ListActivity {
    
    /**
     * Same key value as LayerAttributesTabActivity.EXTRA_JOB_NAME, so one intent extra can serve
     * both.
     */
    public final static String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
     
    // Current Activity's job name and GisData 
    protected String mJobName;
    protected GisData mData;
    private LayersAdapter mAdapter;
    
    private LayerPreference mPreferences;
        
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get job name and attach to underlying data
        Intent intent = getIntent();
        mJobName = intent.getStringExtra(LayerListActivity.EXTRA_JOB_NAME);

        // Open job
        mData = GisData.open(DataUtils.getFullPath(mJobName, this), this);
        
        // Initialize layer preferences
        mPreferences = new LayerPreference(this, true);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The list is rebuilt on every start, so returning from another activity shows the current
        // layers.
        updateLayerList(true);
    }
    
    @Override
    public void onDestroy() {
        // Closes the job only if open() returned data.
        if (mData != null) {
            mData.close();
        }
        
        super.onDestroy();
    }
    
    /**
     * Refreshes the display list based on the current state of the data.
     */
    protected void updateLayerList(boolean all) {
        // Refresh data
        if (mData == null) {
            return;
        }
        mData.update();

        int n = mData.getLayerCount();

        // A new adapter is built on each refresh instead of clearing the old one. The all flag is
        // forwarded to it.
        mAdapter = new LayersAdapter(this, true, all);
        
        for (int i = 0; i < n; ++i) {
            GisData.GisLayer layer = mData.getLayer(i);
            mAdapter.addItem(mPreferences, layer);
        }
        
        // Bind to our new adapter
        setListAdapter(mAdapter);
    }
    
    protected int getLayerIcon(GisData.GisLayer gl) {
        return mPreferences.getLayerIcon(gl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.layer_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This activity adds no handling for its own menu items.
        return super.onOptionsItemSelected(item);
    }

}
