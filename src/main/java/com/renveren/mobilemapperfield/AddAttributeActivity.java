package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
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
 * Activity used for adding attributes to a point, line, or polygon layer.
 * 
 */
public class AddAttributeActivity extends Activity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Type 1 matches the first spinner entry, which is selected by default.
	 */
	private int mType = 1;
	// Attribute type codes, in the order of the type spinner entries
	private static int[] mAttributeTypes = new int[] {
			1, 2, 3, 4, 5, 6, };
	private String mMenuItems[] = null;
	private static final int MENU_ITEMS_REQUEST = 1;
	
	/**
	 * An intent extra with this key and a value of type String is used to
	 * specify the name of the attribute to add.
	 */
	public static final String EXTRA_ATTRIBUTE_NAME = "com.renveren.mobilemapperfield.ATTRIBUTE_NAME";
	/**
	 * An intent extra with this key and a value of type int is used to specify
	 * the type of the attribute to add.
	 */
	public static final String EXTRA_ATTRIBUTE_TYPE = "com.renveren.mobilemapperfield.ATTRIBUTE_TYPE";
	/**
	 * When adding an attribute of list type, this extra carries the list items
	 * (String[]) obtained from the menu items activity.
	 */
	public static final String EXTRA_MENU_ITEMS = "com.renveren.mobilemapperfield.MENU_ITEMS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_attribute);

		Spinner typeSpinner = (Spinner) findViewById(R.id.attribute_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.attribute_types_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_attribute, menu);
		return true;
	}
	
	/**
	 * Exactly one of Done and Next is shown. Type 6 must go through Next, so its items can be
	 * collected first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem doneItem = menu.findItem(R.id.action_done);
		MenuItem nextItem = menu.findItem(R.id.action_next);
		
		// A list attribute needs its items before it can be added
		if(mType == 6) {
			doneItem.setEnabled(false);
			doneItem.setVisible(false);
			nextItem.setEnabled(true);
			nextItem.setVisible(true);
		}
		else {
			doneItem.setEnabled(true);
			doneItem.setVisible(true);
			nextItem.setEnabled(false);
			nextItem.setVisible(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_done:
			onDone();
			return true;
		case R.id.action_next:
			// The items come back in onActivityResult, which then finishes this activity through
			// onDone.
			Intent intent = new Intent(this, MenuItemsActivity.class);
			startActivityForResult(intent, MENU_ITEMS_REQUEST);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mType = mAttributeTypes[position];
		// Rebuilds the menu so onPrepareOptionsMenu swaps Done and Next for the new type.
		invalidateOptionsMenu();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do Nothing
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == MENU_ITEMS_REQUEST) {
			// On a cancelled result nothing happens, and the user can choose Next again. On
			// RESULT_OK, data must carry the items.
			if(resultCode == RESULT_OK) {
				mMenuItems = data.getStringArrayExtra(EXTRA_MENU_ITEMS);
				onDone();
			}
			
		}
	}

	/**
	 * Returns the name as typed, including an empty name; no check is made.
	 */
	private void onDone() {
		EditText textView = (EditText) findViewById(R.id.attribute_name);
		String name = textView.getText().toString();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_ATTRIBUTE_NAME, name);
		intent.putExtra(EXTRA_ATTRIBUTE_TYPE, mType);
		// Items are attached only for type 6; other types never send the extra.
		if(mType == 6)
			intent.putExtra(EXTRA_MENU_ITEMS, mMenuItems);
		setResult(RESULT_OK, intent);
		finish();
	}
}
