package com.renveren.mobilemapperfield;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

/**
 * Edits the attributes of one existing feature of mLayer, identified by EXTRA_FEATURE_ID.
 */
public class UpdateAttributesActivity extends EditAttributesActivity {

    public static final String EXTRA_FEATURE_ID = "com.renveren.mobilemapperfield.FEATURE_ID";

    private long mFeatureId;
    GisData.GisLayer.GisFeature mFeature;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(createAttributeView(false, true));

        Intent intent = getIntent();

        // -1 marks a missing id; mFeature then stays null and no values are loaded.
        mFeatureId = intent.getLongExtra(EXTRA_FEATURE_ID, -1L);

        if (mFeatureId >= 0) {
            mFeature = mLayer.getFeature(mFeatureId);
            setAttributeValues(mFeature, true);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The feature fetched in onCreate is closed here, whether or not it was saved.
        if (mFeature != null) {
            mFeature.close();
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_attributes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // allow users to navigate up one level in the application
                // structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_save:
                // Copies edited view values into the feature. The activity closes only if the
                // layer accepts the update; otherwise it stays open so the user can retry.
                getAttributeValues(mFeature);
                if (mLayer.updateFeature(mFeature)) {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
