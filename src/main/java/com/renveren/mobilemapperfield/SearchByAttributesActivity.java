/*
 * Reuses the attribute editing form so the user can type search values for one layer's attributes.
 * The find menu action collects one string per attribute and starts SearchResultsActivity with the
 * job name and layer index. The feature id chosen there is passed straight back to the caller.
 */
package com.renveren.mobilemapperfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class SearchByAttributesActivity extends EditAttributesActivity {
    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";
    private static final int FIND_FEATURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createAttributeView(false, false));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_by_attributes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != R.id.action_find) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra(SearchResultsActivity.EXTRA_JOB_NAME, mJobName);
        intent.putExtra(SearchResultsActivity.EXTRA_LAYER_INDEX, mLayerIndex);
        intent.putExtra(SearchResultsActivity.EXTRA_ATTRIBUTE_VALUES, getAttributeValues());
        startActivityForResult(intent, FIND_FEATURE_REQUEST);
        return true;
    }

    /**
     * Returns an array aligned with the layer's attribute indexes. Entries stay null for hidden
     * attributes, an unselected yes/no group and types with no case below. SearchResultsActivity
     * skips null and empty entries, so a blank field places no constraint on the search.
     */
    private String[] getAttributeValues() {
        int count = mLayer.getAttributeCount();
        String[] values = new String[count];

        for (int i = 0; i < count; i++) {
            // Set first because the continue statements below skip the assignment at the end of
            // the loop body.
            values[i] = null;
            if (isHiddenAttribute(mLayer.getAttributeName(i), mLayer.getAttributeType(i))) {
                continue;
            }
            String value = null;
            switch (mLayer.getAttributeType(i)) {
                // Types 1 to 3 are read from editable text fields, type 4 from a plain text view.
                case 1:
                case 2:
                case 3:
                    value = ((EditText)mAttributeViewArray[i]).getText().toString();
                    break;

                case 4:
                    value = ((TextView)mAttributeViewArray[i]).getText().toString();
                    break;

                case 5:
                    RadioGroup radioGroup = (RadioGroup)mAttributeViewArray[i];
                    int id = radioGroup.getCheckedRadioButtonId();
                    if (id < 0) {
                        continue;
                    }
                    // Maps the checked button to the "1"/"0" form that the results screen compares
                    // against "1": an even id becomes "1" and an odd one "0".
                    value = ((id % 2) == 0) ?  "1" : "0";
                    break;

                case 6:
                    // The selected item is cast to String, so the spinner's adapter must hold
                    // strings.
                    value = (String)((Spinner)mAttributeViewArray[i]).getSelectedItem();
                    break;

                case 8:
                    value = (String)((Spinner)mAttributeViewArray[i]).getSelectedItem();
                    break;
                default:
                    break;
            }
            values[i] = value;
        }
        return values;
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FIND_FEATURE_REQUEST && resultCode == RESULT_OK) {
            long featureId = data.getLongExtra(SearchResultsActivity.EXTRA_FEATURE_ID, -1);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_FEATURE_ID, featureId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected boolean isHiddenAttribute(String name, int type) {
        // Predefined attributes and attribute type 7 get no search field.
        return isPredefinedAttribute(name) || type == 7;
    }
}
