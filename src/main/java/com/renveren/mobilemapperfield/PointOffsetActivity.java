/*
 * Form for entering a bearing, a horizontal distance and a vertical offset, prefilled from the
 * launching intent's extras, that hands the three numbers back in a RESULT_OK intent when the done
 * menu item is chosen. Boolean extras let the caller hide the bearing or vertical offset row, but
 * hidden fields are still read and returned. The unit labels come from the linear unit preference,
 * and no conversion is done here.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PointOffsetActivity extends Activity {
	
	/**
	 * The same keys carry values both ways: in as prefill and back out in the result.
	 */
	public final static String EXTRA_BEARING = "com.renveren.mobilemapperfield.BEARING";
	public final static String EXTRA_DISTANCE = "com.renveren.mobilemapperfield.DISTANCE";
	public final static String EXTRA_VERTICAL_OFFSET = "com.renveren.mobilemapperfield.VERTICAL_OFFSET";
	public final static String EXTRA_HIDE_VERTICAL_OFFSET = "com.renveren.mobilemapperfield.HIDE_VERTICAL_OFFSET";
	public final static String EXTRA_HIDE_BEARING = "com.renveren.mobilemapperfield.HIDE_BEARING";
	
	private EditText mEditBearing;
	private EditText mEditDistance;
	private EditText mEditVerticalOffset;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_point_offset);
		
		Intent intent = getIntent();
		double bearing        = intent.getDoubleExtra(EXTRA_BEARING, 0.0);
		double distance       = intent.getDoubleExtra(EXTRA_DISTANCE, 0.0);
		double verticalOffset = intent.getDoubleExtra(EXTRA_VERTICAL_OFFSET, 0.0);
		
		mEditBearing        = (EditText)findViewById(R.id.bearing);
		mEditDistance       = (EditText)findViewById(R.id.distance);
		mEditVerticalOffset = (EditText)findViewById(R.id.vertical_offset);
		
		// Bearing and distance are prefilled together only when distance is positive, so a zero
		// offset shows empty fields. Bearing is rounded to whole degrees, so 45.6 shows as "46"
		// and comes back as 46.0 if left untouched. Locale.US keeps '.' as the decimal mark so
		// parseDouble can read the text back.
		if (distance > 0.0) {
			mEditBearing.setText(String.format(Locale.US, "%.0f", bearing));
			mEditDistance.setText(String.format(Locale.US, "%.3f", distance));
		}

		// A zero vertical offset is not prefilled.
		if (verticalOffset != 0.0) {
			mEditVerticalOffset.setText(String.format(Locale.US, "%.3f", verticalOffset));
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		LinearUnits linearUnits = new LinearUnits(this);
		// The preference holds the unit code as text; a value that is not an integer makes
		// parseInt throw NumberFormatException in onCreate.
		linearUnits.set(Integer.parseInt(prefs.getString("l_units", "0")));

		((TextView)findViewById(R.id.units)).setText(linearUnits.getName());
		
		TextView verticalOffsetUnits = (TextView)findViewById(R.id.vertical_offset_units);
		verticalOffsetUnits.setText(linearUnits.getName());

		if (intent.getBooleanExtra(EXTRA_HIDE_BEARING, false) == true) {
			
			findViewById(R.id.bearing_text).setVisibility(View.GONE);
			mEditBearing.setVisibility(View.GONE);
			findViewById(R.id.deg_text).setVisibility(View.GONE);
		}
		
		if (intent.getBooleanExtra(EXTRA_HIDE_VERTICAL_OFFSET, false)) {
			
			findViewById(R.id.vertical_offset_text).setVisibility(View.GONE);
			mEditVerticalOffset.setVisibility(View.GONE);
			verticalOffsetUnits.setVisibility(View.GONE);
		}
	}

	
	
	/** Text that does not parse as a number, such as a lone "." or "-", gives 0. */
	static double parseOrZero(String text) {
		try {
			// parseDouble ignores surrounding whitespace and also accepts forms such as "1e3".
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.point_offset, menu);
		
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		if (id != R.id.action_done) {
			return super.onOptionsItemSelected(item);
		}

		double bearing;
		String bearingString = mEditBearing.getText().toString();
		// An empty field gives 0.0, so the caller cannot tell a blank field from an entered zero.
		if (!bearingString.isEmpty()) {
			bearing = parseOrZero(bearingString);
		}
		else {
			bearing = 0.0;
		}
		
		double distance;
		String distanceString = mEditDistance.getText().toString();
		if (!distanceString.isEmpty()) {
			distance = parseOrZero(distanceString);
		}
		else {
			distance = 0.0;
		}

		double verticalOffset;
		String verticalOffsetString = mEditVerticalOffset.getText().toString();
		if (!verticalOffsetString.isEmpty()) {			
			verticalOffset = parseOrZero(verticalOffsetString);
		}
		else {
			verticalOffset = 0.0;
		}

		Intent intent = new Intent();
		intent.putExtra(EXTRA_BEARING, bearing);
	    intent.putExtra(EXTRA_DISTANCE, distance);
	    intent.putExtra(EXTRA_VERTICAL_OFFSET, verticalOffset);
		setResult(RESULT_OK, intent);
		
		// setResult has to come before finish so the caller receives this intent; leaving with
		// Back instead returns RESULT_CANCELED with no data.
		finish();
		
		return true;
	}
}
