package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether the layers of the previously open job should be copied into the new job. Yes hands
 * the base job back to the host; No does nothing.
 */
public class UseAsTemplateDialog extends DialogFragment {

    public interface Listener {
        public void onUseAsTemplate(String path);
    }

    private static final String KEY_BASE_JOB = "base_job";

    private Listener mListener;
    private String mBaseJob;

    /**
     * Call before show(). The name or path of the job whose layers are offered.
     */
    public void setBaseJob(String jobName) {
        mBaseJob = jobName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    /**
     * Keeps the base job when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_BASE_JOB, mBaseJob);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mBaseJob = savedInstanceState.getString(KEY_BASE_JOB);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_use_as_template)
                .setMessage(getString(R.string.dialog_use_as_template_message, mBaseJob))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onUseAsTemplate(mBaseJob);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }
}
