/*
 * Lists the features of one job layer under a header row of attribute names. Tapping a feature
 * opens attribute editing for it, and one feature at a time can be deleted through a contextual
 * action mode. onCreate opens the job from the JOB_PATH extra, picks the layer by LAYER_NAME or
 * else by LAYER_INDEX, then setView builds the adapter and the header. The header takes list
 * position 0, so adapter item indices are list positions minus one. The job data opened in
 * onCreate is closed in onDestroy.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FeaturesListActivity extends ListActivity {

    public static final String JOB_PATH = "job_path";
    public static final String LAYER_INDEX = "layer_index";
    public static final String LAYER_NAME = "layer_name";

    /**
     * Sent to UpdateAttributesActivity, so it must be the layer's index in mData, not its position
     * in any other list.
     */
    private int mLayerIndex;
    private GisData mData;

    GisDataListAdapter mAdapter;
    private GisData.GisLayer mLayer;

    public FeaturesListActivity() {
        super();
    }

    /**
     * Builds one TextView per attribute column the adapter shows, labelled with the layer's
     * attribute name at the same index. Weight 1 gives every column an equal share of the width.
     */
    private View createHeader() {

        LinearLayout headerView = new LinearLayout(this);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(lp);

        int nAttrCount = mAdapter.getAttributeViewCount();
        for (int nAttr = 0; nAttr < nAttrCount; nAttr++) {
            TextView textView = new TextView(this);
            textView.setPadding(10, 5, 10, 5);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(20);
            textView.setText(mLayer.getAttributeName(nAttr));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            textView.setLayoutParams(params);
            textView.setSingleLine();

            headerView.addView(textView);
        }

        return headerView;
    }

    private void setView() {

        ListView list = getListView();

        mAdapter = new GisDataListAdapter(mLayer, this.getApplicationContext());

        View headerView = createHeader();
        // addHeaderView is called before setListAdapter, which older Android versions require.
        list.addHeaderView(headerView);
        mAdapter.setHeaderInfo(headerView );

        setListAdapter(mAdapter);
        setTitle(mLayer.getName());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemAtPosition counts the header, which is not a GisFeature, so taps on the
                // header do nothing.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof GisData.GisLayer.GisFeature) {
                    GisData.GisLayer.GisFeature feature = (GisData.GisLayer.GisFeature) item;
                    long fId = feature.getId();

                    Intent intent = new Intent(FeaturesListActivity.this.getApplicationContext(), UpdateAttributesActivity.class);
                    // These extra keys are literal package-prefixed strings, not this class's
                    // constants, so they must match what UpdateAttributesActivity reads.
                    intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME",
                                    FeaturesListActivity.this.getIntent().getStringExtra(FeaturesListActivity.JOB_PATH)
                                    );
                    intent.putExtra("com.renveren.mobilemapperfield.LAYER_INDEX", mLayerIndex);
                    intent.putExtra("com.renveren.mobilemapperfield.FEATURE_ID", fId);

                    startActivity(intent);
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        if (intent != null) {

            String jobPath = intent.getStringExtra(FeaturesListActivity.JOB_PATH);

            // A null or empty path leaves mData null, which skips layer selection and setView, so
            // the list stays empty.
            if (jobPath != null && !jobPath.isEmpty())
                mData = GisData.open(jobPath, this.getApplicationContext());

            if (mData != null) {

                mData.update();

                String layerName = intent.getStringExtra(FeaturesListActivity.LAYER_NAME);
                // The layer is looked up by name only when a non-empty name is given and the data
                // is open. Otherwise LAYER_INDEX is used, and its default of -1 leaves mLayer
                // null.
                if (layerName == null || layerName.isEmpty() || mData == null || !mData.isOpen()) {
                    mLayerIndex = intent.getIntExtra(FeaturesListActivity.LAYER_INDEX, -1);
                    if (mLayerIndex != -1)
                        mLayer = mData.getLayer(mLayerIndex);

                } else {
                    mLayer = mData.getLayerByName(layerName);

                    // Finds the index that matches the name. If no layer matches, mLayerIndex
                    // keeps its default of 0.
                    for (int lIx = 0; lIx < mData.getLayerCount(); lIx++) {
                        GisData.GisLayer layer = mData.getLayer(lIx);
                        if (layer.getName().equals(layerName)) {
                            mLayerIndex = lIx;
                            break;
                        }
                    }
                }

                setView();
            }

        }

        // The list allows multiple-choice modal mode, but the listener keeps a single feature id.
        // The first checked feature is stored, and any further state change, or a check on the
        // header, ends the mode.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            private long mFeatureId = -1;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                if (position == 0) {
                    mFeatureId = -1;
                    mode.finish();
                    return;
                }

                if (mFeatureId < 0) {

                    // Subtracts one for the header row. The action mode title is the feature's
                    // first attribute text, set only when the layer has attributes.
                    GisData.GisLayer.GisFeature feature = mAdapter.getItem(position-1);
                    if (feature != null) {
                        mFeatureId = feature.getId();

                        if (mLayer != null && mLayer.getAttributeCount() > 0)
                            mode.setTitle(mAdapter.getItemText(position - 1, 0));
                    }

                } else
                    mode.finish();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.features_context, menu);

                // Cleared so that each new action mode starts with no feature. onDestroyActionMode
                // clears it too.
                mFeatureId = -1;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

                // Deletes only when a feature was captured. The adapter's feature count is
                // refreshed before notifyDataSetChanged so that the list shrinks by one row.
                if (menuItem.getItemId() == R.id.action_delete && mFeatureId != -1) {

                    mLayer.deleteFeature(mFeatureId);
                    mode.finish();

                    mAdapter.updateFeatureCount();
                    mAdapter.notifyDataSetChanged();

                    return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                mFeatureId = -1;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Closes the GisData opened in onCreate, if any was opened.
        if (mData != null && mData.isOpen())
            mData.close();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows when this activity returns to the foreground, for example after
        // UpdateAttributesActivity, started from here, finishes.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

}
