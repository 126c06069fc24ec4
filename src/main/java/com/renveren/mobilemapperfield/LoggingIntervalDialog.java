package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the automatic logging interval: seconds when logging by time, or the user's linear
 * units when logging by distance. OK hands the value to the host activity.
 */
public class LoggingIntervalDialog extends DialogFragment {

    public interface Listener {
        public void onLoggingIntervalSelected(DialogFragment dialog);
    }

    private static final String KEY_LOG_BY_DISTANCE = "log_by_distance";

    private Listener mListener;
    private EditText mEditLoggingInterval;
    private boolean mLogByDistance = false;
    private int mLoggingInterval = 0;

    /**
     * Call before show(). It chooses the unit shown next to the value.
     */
    public void setLogByDistance(boolean logByDistance) {
        mLogByDistance = logByDistance;
    }

    /**
     * Call before show() to fill in the current interval.
     */
    public void setLoggingInterval(int interval) {
        mLoggingInterval = interval;
    }

    /**
     * The value in the field when OK was pressed; an empty field gives 0.
     */
    public int getLoggingInterval() {
        return mLoggingInterval;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    /**
     * Keeps the unit when the fragment is recreated. The field keeps its own text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOG_BY_DISTANCE, mLogByDistance);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mLogByDistance = savedInstanceState.getBoolean(KEY_LOG_BY_DISTANCE, mLogByDistance);
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_logging_interval, null);

        mEditLoggingInterval = (EditText)view.findViewById(R.id.logging_interval);
        mEditLoggingInterval.setText(Integer.toString(mLoggingInterval));

        TextView txtUnitsName = (TextView)view.findViewById(R.id.units);
        if (mLogByDistance) {
            // The distance interval is kept in the user's linear units.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            LinearUnits units = new LinearUnits(getActivity());
            units.set(Integer.parseInt(preferences.getString("l_units", "0")));
            txtUnitsName.setText(units.getName());
        } else {
            txtUnitsName.setText(R.string.s);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_logging_interval)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String value = mEditLoggingInterval.getText().toString();
                        mLoggingInterval = value.isEmpty() ? 0 : Integer.parseInt(value);
                        mListener.onLoggingIntervalSelected(LoggingIntervalDialog.this);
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
