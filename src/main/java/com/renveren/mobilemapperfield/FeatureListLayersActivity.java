/*
 * When a layer row is tapped, opens the feature list for that layer of the current job and closes
 * this list.
 */
package com.renveren.mobilemapperfield;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

public class FeatureListLayersActivity extends LayerListActivity {

    /**
     * The tapped position is sent as the layer index, so the rows must be in the job's layer
     * order.
     */
    public void onListItemClick(ListView list, View itemView, int position, long id) {

        Intent listIntent = new Intent(this, FeaturesListActivity.class);
        listIntent.putExtra(FeaturesListActivity.JOB_PATH, mJobName);
        listIntent.putExtra(FeaturesListActivity.LAYER_INDEX, position);
        startActivity(listIntent);
        finish();
    }

}
