package com.renveren.mobilemapperfield;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.app.NavUtils;

/**
 * Collects a layer name and geometry type. It then hands them, with the job name, to
 * LayerAttributesActivity and closes itself.
 */
public class NewLayerActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Same key string as NewJobActivity.EXTRA_JOB_NAME. The incoming job name is read with it.
     */
    public final static String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    // Geometry type codes in the order of the spinner entries
    private static int[] mGeometryTypes = {1, 2, 3};

    private String mJobName = null;
    /**
     * Matches the first code and is used until the spinner reports a selection.
     */
    private int mGeometryType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_layer);

        // May be null if the starting intent lacks the extra. It is passed on unchanged.
        mJobName = getIntent().getStringExtra(NewLayerActivity.EXTRA_JOB_NAME);

        Spinner spinner = (Spinner) findViewById(R.id.geometry_type);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.geometry_types_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_layer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to allow
                // users to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_next:
                // Read the new layer name from the text field
                EditText editText = (EditText)findViewById(R.id.layer_name);
                String name = editText.getText().toString();
                if (isValidLayerName(name)) {
                    Intent intent = new Intent(this, LayerAttributesActivity.class);
                    // This literal job name key is the same string as EXTRA_JOB_NAME.
                    intent.putExtra("com.renveren.mobilemapperfield.JOB_NAME", mJobName);
                    intent.putExtra("com.renveren.mobilemapperfield.LAYER_NAME", name);
                    intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", mGeometryType);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from the
                    // attributes screen skips it.
                    finish();
                } else {
                    MessageBoxDialog.show(R.string.invalid_layer_name, R.string.enter_another_name, this);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the code array directly, so a spinner entry beyond the three codes
        // would throw ArrayIndexOutOfBoundsException.
        mGeometryType = mGeometryTypes[position];
    }

    /**
     * Keeps the last chosen geometry type.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    /**
     * Same rule as job names: non-empty, with only letters, digits, space separators and
     * underscores.
     */
    private boolean isValidLayerName(String name) {
        int len = name.length();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            char ch = name.charAt(i);
            if (!Character.isLetter(ch) && !Character.isDigit(ch) && !Character.isSpaceChar(ch) && ch != '_') {
                return false;
            }
        }
        return true;
    }

}
