/*
 * Asks for an antenna height in a text field labelled with the linear unit chosen in preferences.
 * On OK it hands itself to the host activity, which reads the entered value through
 * getAntennaHeight. A height passed to setAntennaHeight before the dialog is created pre-fills the
 * field, and the host activity must implement Listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class AntennaHeightDialog extends DialogFragment {
    private EditText mEditAntennaHeight;
    /**
     * Only used to pre-fill the field; getAntennaHeight reads the text field, not this value.
     */
    private float mAntennaHeight = 0;

    /**
     * An empty field or non-numeric text, such as a lone ".", gives 0. Valid only after
     * onCreateDialog.
     */
    public float getAntennaHeight() {
        String value = mEditAntennaHeight.getText().toString();

        try {
            return value.isEmpty() ? 0.0F : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0.0F;
        }
    }

    public void setAntennaHeight(float height) {
        mAntennaHeight = height;
    }

    public interface Listener {
        public void onAntennaHeightSet(DialogFragment dialog);
    }

    private Listener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_antenna_height, null);

        mEditAntennaHeight = (EditText)view.findViewById(R.id.antenna_height);

        // Zero or negative heights leave the field empty. Others are written with three decimals
        // in the US locale, so 1.5 becomes "1.500" and the decimal separator is '.'.
        // Float.parseFloat in getAntennaHeight can then read it back.
        if (mAntennaHeight > 0)
            mEditAntennaHeight.setText(String.format(Locale.US, "%.3f", mAntennaHeight));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Get linear units
        LinearUnits units = new LinearUnits(getActivity());
        // The unit code is stored as a string preference, so it is parsed here; "0" is used when
        // the key is unset.
        units.set(Integer.parseInt(preferences.getString("l_units", "0")));

        TextView txtUnitsName = (TextView)view.findViewById(R.id.units);
        txtUnitsName.setText(units.getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

         builder.setTitle(R.string.action_antenna_height)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The host gets this fragment and reads the value through
                        // getAntennaHeight.
                        mListener.onAntennaHeightSet(AntennaHeightDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();

        // Opens the soft keyboard together with the dialog so the height can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
