/*
 * Runs an attribute search over one layer of a job and lists the matches. A SearchTask runs the
 * search on a background thread, opening the job's GIS data and walking every feature of the
 * layer. For each feature that meets all non-empty search values, it adds a label to mListAdapter
 * and the feature id to mFeatureIdList at the same position. The adapter is attached to the list
 * only after the task ends, and tapping a row returns the id at that position. Destroying the
 * activity cancels the task, which stops the scan at the next feature.
 */
package com.renveren.mobilemapperfield;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SearchResultsActivity extends ListActivity {
    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    public static final String EXTRA_LAYER_INDEX = "com.renveren.mobilemapperfield.LAYER_INDEX";
    public static final String EXTRA_ATTRIBUTE_VALUES = "com.renveren.mobilemapperfield.ATTRIBUTE_VALUES";
    private SearchTask mSearchTask;
    /**
     * Row n of this adapter and entry n of mFeatureIdList describe the same feature.
     */
    private ArrayAdapter<String> mListAdapter;
    private ArrayList<Long> mFeatureIdList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.searching);
        // Filled by the background task before it is attached in onPostExecute, so the list view
        // never watches it while it changes.
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mFeatureIdList = new ArrayList<Long>();
        mSearchTask = new SearchTask();
        mSearchTask.execute();
    }

    private void search() {
        Intent intent = getIntent();
        String jobName = intent.getStringExtra(EXTRA_JOB_NAME);
        // Defaults to layer 0 when missing; no layers or an index past the end leaves the list
        // empty.
        int layerIndex = intent.getIntExtra(EXTRA_LAYER_INDEX, 0);
        GisData gisData = GisData.open(jobName, this);

        int layerCount = gisData.getLayerCount();
        if (layerCount <= 0 || layerIndex >= layerCount) {
            return;
        }
        GisData.GisLayer gisLayer = gisData.getLayer(layerIndex);
        String[] attributeValues = intent.getStringArrayExtra(EXTRA_ATTRIBUTE_VALUES);
        GisData.GisLayer.GisFeature gisFeature = gisLayer.getFirstFeature();
        while (gisFeature != null) {
            if (compare(gisLayer, gisFeature, attributeValues)) {
                mListAdapter.add(getFirstAttributeValue(gisLayer, gisFeature));
                mFeatureIdList.add(gisFeature.getId());
            }
            // Cancellation is checked after each feature is handled, so at most one more match is
            // added once cancel is called.
            if (mSearchTask.isCancelled()) {
                break;
            }
            gisFeature = gisLayer.getNextFeature();
        }
    }

    /**
     * Returns true only if every attribute with a non-empty search value matches, so an all-empty
     * search matches every feature. attributeValues must have at least getAttributeCount entries,
     * indexed by attribute.
     */
    private boolean compare(GisData.GisLayer gisLayer, GisData.GisLayer.GisFeature gisFeature, String[] attributeValues) {
        int count = gisLayer.getAttributeCount();

        for (int i = 0; i < count; i++) {
            String searchValue = attributeValues[i];
            if (searchValue == null || searchValue.isEmpty()) {
                continue;
            }
            switch (gisLayer.getAttributeType(i)) {
                case 5:
                    // "1" searches for true; any other text searches for false.
                    boolean searchBooleanValue = searchValue.contentEquals("1");
                    if (gisFeature.getAttributeBooleanValue(i) != searchBooleanValue) {
                        return false;
                    }
                    break;
                case 2:
                    int searchIntValue;
                    // A value that is not a whole number makes the feature fail rather than being
                    // ignored.
                    try {
                        searchIntValue = Integer.parseInt(searchValue);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    if (gisFeature.getAttributeNumericValue(i) != searchIntValue) {
                        return false;
                    }
                    break;
                case 3:
                    double searchDoubleValue;
                    try {
                        searchDoubleValue = Double.parseDouble(searchValue);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // Exact equality, so "2.5" matches a stored 2.5 but not 2.50001.
                    if (gisFeature.getAttributeDecimalValue(i) != searchDoubleValue) {
                        return false;
                    }
                    break;
                case 4:
                    // Parses with the device's default date format, and the result must equal the
                    // stored Date to the millisecond; a missing stored date does not match. Text
                    // that does not parse is only logged, so that criterion is dropped.
                    DateFormat dateFormat = DateFormat.getDateInstance();
                    try {
                        Date date = dateFormat.parse(searchValue);
                        Date searchDateValue = gisFeature.getAttributeDateValue(i);
                        if (!date.equals(searchDateValue)) {
                            return false;
                        }
                    } catch (ParseException e) {
                        Log.d("SearchResultAcitivty", e.toString());
                    }
                    break;

                case 1:
                    // Free text matches on substring
                    if (!gisFeature.getAttributeTextValue(i).contains(searchValue)) {
                        return false;
                    }
                    break;

                // Types 6 and 8 need the whole text to match, while type 1 above matches any
                // substring, e.g. "12" in "A12B".
                case 6:
                case 8:
                    if (!gisFeature.getAttributeTextValue(i).contentEquals(searchValue)) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    private String getFirstAttributeValue(GisData.GisLayer gisLayer, GisData.GisLayer.GisFeature gisFeature) {
        String value = "";

        // The row label comes from attribute 0, formatted by its type; an unlisted type or a
        // missing date gives an empty label.
        switch (gisLayer.getAttributeType(0)) {
            case 1:
            case 6:
            case 8:
            case 7:
                value = gisFeature.getAttributeTextValue(0);
                break;

            case 5:
                value = getString(gisFeature.getAttributeBooleanValue(0) ? R.string.yes : R.string.no);
                break;

            case 2:
                value = String.format(Locale.getDefault(), "%d", gisFeature.getAttributeNumericValue(0));
                break;

            case 4:
                DateFormat dateFormat = DateFormat.getDateInstance();
                Date date = gisFeature.getAttributeDateValue(0);
                if (date != null) {
                    value = dateFormat.format(date);
                }
                break;

            // Decimal labels print six places, e.g. 2.5 as 2.500000.
            case 3:
                // We need format number use "." for decimal
                value = String.format(Locale.US, "%f", gisFeature.getAttributeDecimalValue(0));
                break;
        }
        return value;
    }
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            search();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after search returns, replacing the searching title.
            setListAdapter(mListAdapter);
            setTitle(R.string.title_activity_search_results);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // The position indexes mFeatureIdList directly because rows were added to both lists
        // together.
        intent.putExtra(EXTRA_FEATURE_ID, mFeatureIdList.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // search polls isCancelled, and onPostExecute is not called for a cancelled AsyncTask, so
        // the adapter is never attached afterwards.
        mSearchTask.cancel(true);
    }
}
