/*
 * Keeps one boolean choice for the life of the dialog: the host seeds it before show(), each row
 * tap overwrites it, and it survives recreation through the saved-state bundle. Only the OK button
 * reports it, by calling exactly one of the two Listener methods; Cancel calls neither.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Chooses whether automatic line logging adds a vertex by time or by distance. OK tells the host
 * activity which one is checked.
 */
public class LogByDialog extends DialogFragment {

    /**
     * The callbacks carry no argument, so the host learns the choice from which method is called,
     * not from a getter.
     */
    public interface Listener {
        public void onLogByTimeSelected();
        public void onLogByDistanceSelected();
    }

    private static final String KEY_LOG_BY_DISTANCE = "log_by_distance";

    private Listener mListener;
    /**
     * Defaults to time, row 0, when the host never calls setLogByDistance.
     */
    private boolean mLogByDistance = false;

    /**
     * Call before show() to check the current choice.
     */
    public void setLogByDistance(boolean logByDistance) {
        mLogByDistance = logByDistance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_LOG_BY_DISTANCE, mLogByDistance);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the choice made before recreation; if the key is absent, getBoolean returns
            // the current field value unchanged.
            mLogByDistance = savedInstanceState.getBoolean(KEY_LOG_BY_DISTANCE, mLogByDistance);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Row 0 is time, row 1 distance.
        builder.setTitle(R.string.dialog_log_by)
                .setSingleChoiceItems(R.array.dialog_log_by_options, mLogByDistance ? 1 : 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any row index other than 1 maps to false, so it is reported as time.
                        mLogByDistance = (which == 1);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the field when OK is pressed, so the last tapped row wins when
                        // rows are tapped several times.
                        if (mLogByDistance)
                            mListener.onLogByDistanceSelected();
                        else
                            mListener.onLogByTimeSelected();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; a tapped but unconfirmed row stays in the
                    // field and is not reported.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
