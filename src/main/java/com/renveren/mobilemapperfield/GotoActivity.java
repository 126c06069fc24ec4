/*
 * onCreate reads the job name from the intent and starts ListTask. Its background pass opens the
 * job with GisData, walks each layer's features in order, and appends one row plus a layer index
 * and a feature id per feature. onPostExecute then binds the rows to a two-line SimpleAdapter on
 * the UI thread and replaces the "searching" title. A tap reads both id lists at the tapped
 * position. onDestroy cancels the task, and the walk checks for that between features.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the features of every layer of the job, each row showing the feature's first attribute
 * and its layer. The chosen feature becomes the destination of NavActivity. The rows are read in
 * the background; the layer index and feature id lists are appended with the rows, so a list
 * position indexes them.
 */
public class GotoActivity extends ListActivity {
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";

    private static final String KEY_LABEL = "label";
    private static final String KEY_LAYER = "layer";

    private String mJobName;
    /**
     * Only listFeatures writes these three lists, and it grows all three together, so they stay
     * the same length.
     */
    private List<Map<String, String>> mRows = new ArrayList<>();
    private ArrayList<Integer> mLayerIndexList = new ArrayList<>();
    private ArrayList<Long> mFeatureIdList = new ArrayList<>();
    private ListTask mListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This title stays until onPostExecute, which runs only when the pass ends without being
        // cancelled.
        setTitle(R.string.searching);
        mJobName = getIntent().getStringExtra(EXTRA_JOB_NAME);
        mListTask = new ListTask();
        mListTask.execute();
    }

    private void listFeatures() {
        // With no job name, or a job that fails to open, the lists stay empty and the list shows
        // no rows.
        if (mJobName == null) {
            return;
        }
        GisData gisData = GisData.open(mJobName, this);
        if (gisData == null) {
            return;
        }

        int layerCount = gisData.getLayerCount();
        // Cancellation is checked before each layer and each feature. A cancelled pass stops with
        // a partial list and still reaches gisData.close below.
        for (int layerIndex = 0; layerIndex < layerCount && !mListTask.isCancelled(); layerIndex++) {
            GisData.GisLayer layer = gisData.getLayer(layerIndex);
            GisData.GisLayer.GisFeature feature = layer.getFirstFeature();
            while (feature != null && !mListTask.isCancelled()) {
                Map<String, String> row = new HashMap<>();
                row.put(KEY_LABEL, getLabel(layer, feature));
                row.put(KEY_LAYER, layer.getName());
                mRows.add(row);
                mLayerIndexList.add(layerIndex);
                mFeatureIdList.add(feature.getId());
                feature = layer.getNextFeature();
            }
        }
        gisData.close();
    }

    /**
     * The first attribute, formatted as the search results show it. A layer without attributes,
     * or an empty value, shows the feature id.
     */
    private String getLabel(GisData.GisLayer layer, GisData.GisLayer.GisFeature feature) {
        String value = "";

        // A layer with no attributes skips the switch.
        if (layer.getAttributeCount() > 0) {
            // A type code not listed below leaves the value empty, so the label falls back to the
            // feature id.
            switch (layer.getAttributeType(0)) {
                case 1:
                case 6:
                case 7:
                case 8:
                    value = feature.getAttributeTextValue(0);
                    break;

                case 5:
                    value = getString(feature.getAttributeBooleanValue(0) ? R.string.yes : R.string.no);
                    break;

                case 2:
                    value = String.format(Locale.getDefault(), "%d", feature.getAttributeNumericValue(0));
                    break;

                case 4:
                    Date date = feature.getAttributeDateValue(0);
                    if (date != null) {
                        value = DateFormat.getDateInstance().format(date);
                    }
                    break;

                case 3:
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so 12.5 gives "12.500000".
                    value = String.format(Locale.US, "%f", feature.getAttributeDecimalValue(0));
                    break;
            }
        }

        // This also covers a null from getAttributeTextValue and a null date.
        if (value == null || value.isEmpty()) {
            value = String.format(Locale.getDefault(), "%d", feature.getId());
        }
        return value;
    }

    private class ListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            listFeatures();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            setListAdapter(new SimpleAdapter(GotoActivity.this, mRows, android.R.layout.simple_list_item_2,
                    new String[] { KEY_LABEL, KEY_LAYER }, new int[] { android.R.id.text1, android.R.id.text2 }));
            setTitle(R.string.title_activity_goto);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, NavActivity.class);
        intent.putExtra(NavActivity.EXTRA_JOB_NAME, mJobName);
        // The casts unbox the Integer and Long, so putExtra stores an int and a long. NavActivity
        // must read them with those types.
        intent.putExtra(NavActivity.EXTRA_LAYER_INDEX, (int) mLayerIndexList.get(position));
        intent.putExtra(NavActivity.EXTRA_FEATURE_ID, (long) mFeatureIdList.get(position));
        startActivity(intent);
        // Back from navigation returns to the map, as when the destination is tapped on the map.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread. The loops in listFeatures also stop
        // once isCancelled is set.
        mListTask.cancel(true);
    }
}
