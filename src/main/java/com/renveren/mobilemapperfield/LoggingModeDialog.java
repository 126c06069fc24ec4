/*
 * A single-choice list whose current choice lives in mLoggingMode. setLoggingMode presets it, each
 * tapped row overwrites it, and onSaveInstanceState carries it across recreation. The host reads
 * it through getLoggingMode inside the OK callback. Cancel does not call the listener, although
 * the field still holds the last row tapped.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Chooses the line logging mode: 0 automatic, 1 manual. OK hands the choice to the host activity.
 */
public class LoggingModeDialog extends DialogFragment {

    public interface Listener {
        public void onLoggingModeSelected(DialogFragment dialog);
    }

    private static final String KEY_LOGGING_MODE = "logging_mode";

    private Listener mListener;
    private int mLoggingMode = 0;

    /**
     * Call before show() to check the current mode.
     */
    public void setLoggingMode(int mode) {
        mLoggingMode = mode;
    }

    /**
     * 0 automatic, 1 manual: the row checked when OK was pressed.
     */
    public int getLoggingMode() {
        return mLoggingMode;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener; otherwise this cast throws ClassCastException
        // on attach.
        mListener = (Listener)activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_LOGGING_MODE, mLoggingMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved row, tapped before recreation, takes precedence over the preset. The
            // current value is used only as the fallback when the key is absent.
            mLoggingMode = savedInstanceState.getInt(KEY_LOGGING_MODE, mLoggingMode);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_logging_mode)
                .setSingleChoiceItems(R.array.dialog_logging_modes, mLoggingMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are in mode order, so the row is the mode.
                        mLoggingMode = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Tapping a row only checks it and leaves the dialog open. The mode
                        // reaches the host only here, and the host gets it by calling
                        // getLoggingMode on the fragment passed in.
                        mListener.onLoggingModeSelected(LoggingModeDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
