/*
 * Dialog fragment for entering an attribute's name, type and mandatory flag. It adds a new
 * attribute, or modifies one when a name was preset through the setters before showing. The host
 * activity must implement Listener; on OK the dialog copies the inputs into its fields and passes
 * itself to onAddAttribute, where the host reads them back through the getters. Only the attribute
 * index survives recreation through the saved state; the name, type and flag do not.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * This dialog allows to add/modify an attribute.
 */
public class AddAttributeDialog extends DialogFragment {
	private EditText mEditName;
	private Spinner mTypeSpinner;
	private CheckBox mMandatoryCheckbox;
	private Listener mListener;

	/**
	 * Listener that should implement this dialog's callback methods.
	 */
	public interface Listener {
		void onAddAttribute(DialogFragment dialog);
	}

	private String mName = null;
	private int mType = 0;
	/**
	 * Caller-set index that is handed back to the host unchanged; -1 unless set.
	 */
	private int mAttributeIndex = -1;
	private boolean mIsMandatory = false;

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public boolean isMandatory() {
		return mIsMandatory;
	}

	public int getAttributeIndex() {
		return mAttributeIndex;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setType(int type) {
		mType = type;
	}

	public void setMandatory(boolean mandatory) {
		mIsMandatory = mandatory;
	}

	public void setAttributeIndex(int attributeIndex) {
		mAttributeIndex = attributeIndex;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the listener
		mListener = (Listener) activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("attributeIndex", mAttributeIndex);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A saved index replaces a preset one; a missing key gives -1.
			mAttributeIndex = savedInstanceState.getInt("attributeIndex", -1);
		}

		View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_add_attribute, null);

		mEditName = (EditText) dialogView.findViewById(R.id.attribute_name);
		mTypeSpinner = (Spinner) dialogView.findViewById(R.id.attribute_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this.getActivity(), R.array.attribute_types_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(adapter);
		mMandatoryCheckbox = (CheckBox) dialogView.findViewById(R.id.mandatory);

		int title = R.string.add_attribute;
		// A non-null name switches to modify mode: the fields are prefilled and the title changes.
		// Selection mType - 1 maps type 1 to the first spinner entry, which matches the plus one
		// applied on OK.
		if (mName != null) {
			mEditName.setText(mName);
			mTypeSpinner.setSelection(mType - 1);
			mMandatoryCheckbox.setChecked(mIsMandatory);
			title = R.string.modify_attribute;
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setView(dialogView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mName = mEditName.getText().toString();
								// Types start at 1: position 0 becomes type 1 and position 5
								// becomes type 6.
								mType = mTypeSpinner.getSelectedItemPosition() + 1;
								mIsMandatory = mMandatoryCheckbox.isChecked();
								// Send the positive button event back to the
								// host activity
								mListener.onAddAttribute(AddAttributeDialog.this);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel only dismisses; the listener is not called and the fields
							// keep their earlier values.
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		final AlertDialog dialog = builder.create();
		// Asks for the soft keyboard to show when the dialog window appears, so the name can be
		// typed at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}
}
