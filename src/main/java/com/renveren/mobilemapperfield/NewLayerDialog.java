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
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Asks for the name and geometry type of a new layer. The host activity validates the name and
 * goes on to the layer's attributes.
 */
public class NewLayerDialog extends DialogFragment {

    public interface Listener {
        public void onNewLayer(DialogFragment dialog);
    }

    // Geometry type codes in the order of the spinner entries: point, line, polygon.
    private static final int[] GEOMETRY_TYPES = {1, 2, 3};

    private Listener mListener;
    private EditText mEditLayerName;
    private Spinner mGeometryTypeSpinner;
    private String mLayerName = "";
    private int mGeometryType = 1;

    /**
     * The name as typed. Set when OK is pressed.
     */
    public String getLayerName() {
        return mLayerName;
    }

    /**
     * 1 point, 2 line, 3 polygon. Set when OK is pressed.
     */
    public int getGeometryType() {
        return mGeometryType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_new_layer, null);

        mEditLayerName = (EditText)view.findViewById(R.id.layer_name);

        mGeometryTypeSpinner = (Spinner)view.findViewById(R.id.geometry_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.geometry_types_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGeometryTypeSpinner.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_new_layer)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The fields are updated before the callback, so the listener reads them
                        // through the getters.
                        mLayerName = mEditLayerName.getText().toString();
                        mGeometryType = GEOMETRY_TYPES[mGeometryTypeSpinner.getSelectedItemPosition()];
                        mListener.onNewLayer(NewLayerDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();

        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
