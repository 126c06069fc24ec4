/*
 * Base activity for a property page that shows a one-choice list and runs inside a
 * TabHostActivity, which receives the choices. The selected row comes from the saved state after a
 * restart, else from the EXTRA_SELECTION extra, else 0. Subclasses build the list adapter in
 * createAdapter and must return that same adapter from getAdapter so its selection can be saved.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Provides a skeletal implementation of the page
 */
public abstract class LayerPreferencePage extends Activity {
    public final static String EXTRA_SELECTION = "selected_item";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layer_preference_page);

        // The OK button writes the RESULT_OK code as text into the page intent's action and closes
        // the page.
        findViewById(R.id.image_button_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getIntent().setAction(Integer.toString(RESULT_OK));
                finish();
            }
        });
        Intent intent = getIntent();
        int defaultItem = 0;
        if (intent != null)
            defaultItem = intent.getIntExtra(EXTRA_SELECTION, 0);

        int selection;
        if (savedInstanceState == null) {
            selection = defaultItem;
        }
        else {
            selection = savedInstanceState.getInt(EXTRA_SELECTION);
        }
        ((ListView)findViewById(R.id.list_view)).setAdapter(createAdapter(selection, (TabHostActivity)getParent()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTION, getAdapter().getSelection());
    }

    public abstract LayerPreferencePageAdapter createAdapter(int selection, TabHostActivity owner);

    public abstract LayerPreferencePageAdapter getAdapter();
}
