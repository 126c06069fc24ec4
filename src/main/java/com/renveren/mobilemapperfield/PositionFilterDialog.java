/*
 * Dialog for entering horizontal and vertical accuracy limits. The caller sets starting values
 * with the setters before the dialog is created, and onCreateDialog copies them into two edit
 * fields that an input filter keeps to non-negative numbers. Pressing OK hands the fragment to the
 * host activity's Listener, which reads the current field values through the getters; Cancel only
 * closes the dialog.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PositionFilterDialog extends DialogFragment {

	public interface Listener {
		
		public void onSetPositionFilter(DialogFragment dialog);
	}
	
	private Listener mListener;
	
	/**
	 * Read only when the dialog view is built, so setting them afterwards does not change the
	 * fields already shown.
	 */
	private float mAccuracy = 0.0f;
	private float mVerticalAccuracy = 0.0f;
	
	private EditText mEditAccuracy;
	private EditText mEditVerticalAccuracy;
	
	
	
	/**
	 * Reads the edit field, so it is valid only after onCreateDialog; empty or unparsable text gives 0.
	 */
	public float getAccuracy() {
		
		float accuracy;
		String text = mEditAccuracy.getText().toString();
		if (!text.isEmpty()) {
			try {
				accuracy = Float.parseFloat(text);
			}
			catch (NumberFormatException e) {
				accuracy = 0.0f;
			}
		}
		else {
			accuracy = 0.0f;
		}
		
		return accuracy;
	}
	
	
	
	public float getVerticalAccuracy() {
		
		float accuracy;
		String text = mEditVerticalAccuracy.getText().toString();
		
		if (!text.isEmpty()) {
			try {
				accuracy = Float.parseFloat(text);
			}
			catch (NumberFormatException e) {
				accuracy = 0.0f;
			}
		}
		else {
			accuracy = 0.0f;
		}
		
		return accuracy;
	}
	
	
	
	public void setAccuracy(float accuracy) {
		mAccuracy = accuracy;
	}
	
	
	
	public void setVerticalAccuracy(float accuracy) {
		mVerticalAccuracy = accuracy;
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		// The host activity must implement Listener, or this cast throws ClassCastException on
		// attach.
		mListener = (Listener)activity;
	}

	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_position_filter, null);
		
		mEditAccuracy = (EditText)view.findViewById(R.id.accuracy);
		mEditAccuracy.setText(String.format(Locale.US, "%.3f", mAccuracy));

		mEditVerticalAccuracy = (EditText)view.findViewById(R.id.vertical_accuracy);
		mEditVerticalAccuracy.setText(String.format(Locale.US, "%.3f", mVerticalAccuracy));
		
		// Builds the text the edit would produce and accepts the edit only if that text parses as
		// a number of at least zero; otherwise it returns "" so the typed characters are dropped.
		// Typing "-" in front of "2.5" gives "-2.5" and is rejected, and "." typed into an empty
		// field is rejected because "." alone does not parse. A deletion has an empty source, so
		// replacing it with "" still removes the text, and a field can end up empty, which the
		// getters read as 0.
		InputFilter inputFilter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

				try {
					String newVal = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend, dest.toString().length());
					double min = Double.parseDouble(newVal);
				
					if (min >= 0) {
						return null;
					}
				}
				catch (NumberFormatException ignore) {
					
				}
				
				return "";
			}
		};
		
		// One stateless filter serves both fields; setFilters replaces any filters the layout set.
		mEditAccuracy.setFilters(new InputFilter[] { inputFilter });
		mEditVerticalAccuracy.setFilters(new InputFilter[] { inputFilter });
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		LinearUnits linearUnits = new LinearUnits(getActivity());
		linearUnits.set(Integer.parseInt(prefs.getString("l_units", "0")));

		((TextView)view.findViewById(R.id.units)).setText(linearUnits.getName());
		((TextView)view.findViewById(R.id.vertical_units)).setText(linearUnits.getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_position_filter)
		       .setView(view)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						mListener.onSetPositionFilter(PositionFilterDialog.this);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		
		AlertDialog dialog = builder.create();
		// Shows the soft keyboard as soon as the dialog opens, so the user can type straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
		
		return dialog;
	}
}
