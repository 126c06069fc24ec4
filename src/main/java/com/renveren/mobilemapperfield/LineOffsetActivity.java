package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

/**
 * Edits a line offset's direction, distance and vertical offset. Starting values come from the
 * launching intent, and the edited values go back as the activity result.
 */
public class LineOffsetActivity extends Activity implements AdapterView.OnItemSelectedListener
{

    /**
     * The spinner position indexes this array, so its order must match the entries of
     * R.array.offset_directions.
     */
    private static int[] mDirectionArray = {LineOffset.LEFT, LineOffset.RIGHT};
    private int mDirectionIndex = 0;
    private EditText mEditDistance;
    private EditText mEditVerticalOffset;

    public final static String EXTRA_DIRECTION = "com.renveren.mobilemapperfield.DIRECTION";
    public final static String EXTRA_DISTANCE = "com.renveren.mobilemapperfield.DISTANCE";
    public final static String EXTRA_VERTICAL_OFFSET = "com.renveren.mobilemapperfield.VERTICAL_OFFSET";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_offset);

        // restore previous distance settings
        Intent intent = getIntent();
        int direction =
                intent.getIntExtra(EXTRA_DIRECTION, LineOffset.LEFT);
        double distance = intent.getDoubleExtra(EXTRA_DISTANCE, 0.);
        double verticalOffset = intent.getDoubleExtra(EXTRA_VERTICAL_OFFSET, 0.);

        // Create an ArrayAdapter using the string array and a default spinner layout
        Spinner spinner = (Spinner) findViewById(R.id.direction);
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(this, R.array.offset_directions, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Select the spinner entry for the incoming direction. A value not in the array leaves the
        // spinner at its first entry.
        for (int i = 0; i < mDirectionArray.length; ++i)
        {
            if (mDirectionArray[i] == direction)
            {
                spinner.setSelection(i);
                break;
            }
        }

        // access the distance and vertical offset text edit elements
        mEditDistance = (EditText) findViewById(R.id.distance);
        mEditVerticalOffset = (EditText) findViewById(R.id.vertical_offset);

        // A zero value, or a negative distance, leaves the field empty instead of showing 0.000.
        if (distance > 0)
            mEditDistance.setText(String.format(Locale.US, "%.3f", distance));
        if (verticalOffset != 0)
            mEditVerticalOffset.setText(String.format(Locale.US, "%.3f", verticalOffset));

        // get units
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LinearUnits lengthUnits = new LinearUnits(this);
        // The unit preference is stored as a string holding the unit index. Text that is not an
        // integer throws NumberFormatException.
        lengthUnits.set(Integer.parseInt(prefs.getString("l_units", "0")));

        // display units
        TextView unitsTextView = (TextView) findViewById(R.id.units);
        // Only the unit label is shown. Values are neither converted to nor from meters in this
        // activity.
        unitsTextView.setText(lengthUnits.getName());

        // display units
        unitsTextView = (TextView) findViewById(R.id.vertical_offset_units);
        unitsTextView.setText(lengthUnits.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.line_offset, menu);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        mDirectionIndex = pos;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_done:
                String distanceEditText = mEditDistance.getText().toString();
                // An empty field means 0, and so does text that does not parse as a number, such
                // as a lone "." or "-".
                double distance =
                        distanceEditText.isEmpty() ? 0. : PointOffsetActivity.parseOrZero(distanceEditText);

                String verticalOffsetEditText = mEditVerticalOffset.getText().toString();
                double verticalOffset =
                        verticalOffsetEditText.isEmpty() ? 0. : PointOffsetActivity.parseOrZero(verticalOffsetEditText);

                Intent intent = new Intent();
                // mDirectionIndex holds the last spinner position, so it maps straight to a
                // direction constant.
                intent.putExtra(EXTRA_DIRECTION, mDirectionArray[mDirectionIndex]);
                intent.putExtra(EXTRA_DISTANCE, distance);
                intent.putExtra(EXTRA_VERTICAL_OFFSET, verticalOffset);

                // Distance and vertical offset are returned as entered, in the units shown beside
                // the fields.
                setResult(RESULT_OK, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
