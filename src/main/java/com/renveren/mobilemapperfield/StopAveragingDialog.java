/*
 * Shows a Yes/No alert. Yes calls onStopAveraging on the host activity, which onAttach saved as
 * the Listener before the dialog was built. How averaging is ended is left to the host.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks for confirmation before averaging is ended early. Yes tells the host activity; No does
 * nothing.
 */
public class StopAveragingDialog extends DialogFragment {

    public interface Listener {
        public void onStopAveraging();
    }

    private Listener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.averaging)
                .setMessage(R.string.dialog_stop_averaging_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the activity saved in the most recent onAttach, so after a
                        // recreation the call reaches the new host.
                        mListener.onStopAveraging();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    // No handler work is needed here, because an AlertDialog button dismisses the
                    // dialog by itself.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
