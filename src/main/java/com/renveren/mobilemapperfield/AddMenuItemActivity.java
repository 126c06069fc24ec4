package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * Activity used for adding menu-items to a list attribute.
 */
public class AddMenuItemActivity extends Activity {

	/**
	 * An intent extra with this key and a value of type String is used to
	 * specify the name of the menu-item to add.
	 */
	public static final String EXTRA_ITEM_NAME = "com.renveren.mobilemapperfield.ITEM_NAME";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_menu_item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_menu_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Only Done returns a result, and the name is sent as typed, even when empty. Leaving any
		// other way gives the caller RESULT_CANCELED.
		if(id == R.id.action_done) {
			EditText textView = (EditText) findViewById(R.id.item_name);
			String name = textView.getText().toString();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_ITEM_NAME, name);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
