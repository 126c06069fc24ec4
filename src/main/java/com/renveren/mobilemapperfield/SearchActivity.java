/*
 * Lets the user pick a layer of the current job and opens the attribute search for it. The chosen
 * feature id is then passed back, together with the layer's position, to whoever started this
 * screen.
 */
package com.renveren.mobilemapperfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

public class SearchActivity extends LayerListActivity {
    public static final String EXTRA_LAYER_INDEX = "com.renveren.mobilemapperfield.LAYER_INDEX";
    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";
    private static final int FIND_FEATURE_REQUEST = 1;

    /**
     * Position of the layer last tapped, -1 until then; kept in the saved state because the search
     * result can arrive after this activity was recreated.
     */
    private int mLayerIndex = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_LAYER_INDEX, mLayerIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLayerIndex = savedInstanceState.getInt(EXTRA_LAYER_INDEX, -1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mLayerIndex = position;
        Intent intent = new Intent(this, SearchByAttributesActivity.class);
        intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
        intent.putExtra(EXTRA_LAYER_INDEX, position);
        startActivityForResult(intent, FIND_FEATURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search leaves this activity open so another layer can be picked.
        if (requestCode == FIND_FEATURE_REQUEST && resultCode == RESULT_OK) {
            // -1 if the result carries no feature id.
            long featureId = data.getLongExtra(SearchByAttributesActivity.EXTRA_FEATURE_ID, -1);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_LAYER_INDEX, mLayerIndex);
            intent.putExtra(EXTRA_FEATURE_ID, featureId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
