/*
 * Dialog fragment that lists predefined attributes for a geometry type set before showing: 1
 * point, 2 line or 3 polygon, with any other value falling back to a generic list. Each geometry
 * has a pair of parallel arrays, name string ids and type codes, indexed by the row the user taps.
 * On a tap the row is stored and the dialog passes itself to the host's Listener, which reads the
 * choice through getName and getType. Geometry type and attribute index are kept in the saved
 * state so the same list comes back after recreation; the tapped row is not saved.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * This dialog allows to choose which predefined attribute should be added.
 */
public class AddPredefinedAttributeDialog extends DialogFragment {
	/**
	 * Listener that should implement this dialog's callback methods.
	 */
	public interface Listener {
		void onAddPredefinedAttribute(DialogFragment dialog);
	}

	private static final String KEY_GEOMETRY_TYPE = "geometry_type";
	private static final String KEY_ATTRIBUTE_INDEX = "attribute_index";

	/**
	 * Fallback list of four picture attributes, all of type 7.
	 */
	private static final int[] nameIds = new int[] { R.string.picture1,
			R.string.picture2, R.string.picture3, R.string.picture4, };
	private static final int[] types = new int[] {
			7, 7, 7, 7, };

	private static final int[] pointAttributeNameIds = new int[] {
			R.string.id_attribute_name, R.string.picture1, R.string.picture2,
			R.string.picture3, R.string.picture4, R.string.time,
			R.string.satellites, R.string.pdop, R.string.status,
			R.string.hrms, R.string.vrms, };
	/**
	 * Each type array matches its name array entry for entry; for example, point index 6 is
	 * satellites with type 2. The rows must also follow the order of the string-array resource
	 * shown for that geometry.
	 */
	private static final int[] pointAttributeTypes = new int[] {
			2, 7, 7, 7, 7, 1, 2, 3, 1, 3, 3, };

	private static final int[] lineAttributeNameIds = new int[] {
			R.string.id_attribute_name, R.string.picture1, R.string.picture2,
			R.string.picture3, R.string.picture4, R.string.time,
			R.string.length, };
	private static final int[] lineAttributeTypes = new int[] {
			2, 7, 7, 7, 7, 1, 3, };

	private static final int[] polygonAttributeNameIds = new int[] {
			R.string.id_attribute_name, R.string.picture1, R.string.picture2,
			R.string.picture3, R.string.picture4, R.string.time, R.string.area,
			R.string.perimeter, };
	private static final int[] polygonAttributeTypes = new int[] {
			2, 7, 7, 7, 7, 1, 3, 3, };

	private Listener mListener;
	/**
	 * Starts at 0 and is set on each tap; it is not saved, so before any tap the getters report
	 * the first row.
	 */
	private int mSelectedIndex;
	private int mGeometryType;
	private int mAttributeIndex = -1;

	public void setGeometryType(int geometryType) {
		mGeometryType = geometryType;
	}

	public int getAttributeIndex() {
		return mAttributeIndex;
	}

	public void setAttributeIndex(int attributeIndex) {
		mAttributeIndex = attributeIndex;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_GEOMETRY_TYPE, mGeometryType);
		outState.putInt(KEY_ATTRIBUTE_INDEX, mAttributeIndex);
	}

	/**
	 * Get the name of the attribute chosen.
	 */
	public String getName() {
		// Geometry types: 1 point, 2 line, 3 polygon
		switch (mGeometryType) {
		case 1:
			return getString(pointAttributeNameIds[mSelectedIndex]);
		case 2:
			return getString(lineAttributeNameIds[mSelectedIndex]);
		case 3:
			return getString(polygonAttributeNameIds[mSelectedIndex]);
		default:
		}

		// Reached for any geometry type other than 1 to 3.
		return getString(nameIds[mSelectedIndex]);
	}

	/**
	 * Get the type of the attribute chosen.
	 */
	public int getType() {
		switch (mGeometryType) {
		case 1:
			return pointAttributeTypes[mSelectedIndex];
		case 2:
			return lineAttributeTypes[mSelectedIndex];
		case 3:
			return polygonAttributeTypes[mSelectedIndex];
		default:
		}

		return types[mSelectedIndex];
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the listener
		mListener = (Listener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments
		if (savedInstanceState != null) {
			mGeometryType = savedInstanceState.getInt(KEY_GEOMETRY_TYPE);
			mAttributeIndex = savedInstanceState.getInt(KEY_ATTRIBUTE_INDEX);
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Starts with the generic list, so an unknown geometry type still shows items.
		int items = R.array.predefined_attributes;
		switch (mGeometryType) {
		case 1:
			items = R.array.point_predefined_attributes;
			break;
		case 2:
			items = R.array.line_predefined_attributes;
			break;
		case 3:
			items = R.array.polygon_predefined_attributes;
			break;
		default:
		}
		builder.setTitle(R.string.add_attribute).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the zero-based row; tapping the third polygon row gives 2,
						// which is picture2 with type 7.
						mSelectedIndex = which;
						// Send the selection back to the host activity
						mListener.onAddPredefinedAttribute(AddPredefinedAttributeDialog.this);
					}
				});
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
