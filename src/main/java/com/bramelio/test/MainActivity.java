/*
 * Minimal activity that only sets its content view when created.
 */
package com.bramelio.test;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.R;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.attr.actionModeSelectAllDrawable);
	}
}
