package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Asks for the name of a new job. The host activity validates the name and creates the job.
 */
public class NewFileDialog extends DialogFragment {

    public interface Listener {
        public void onNewFile(DialogFragment dialog);
    }

    private Listener mListener;
    private EditText mEditJobName;
    private String mFileName = "";

    /**
     * The typed name with ".mmd" appended, so new jobs are SQLite jobs, unless it already ends in
     * ".mmd" or ".mx" (a shapefile-folder job). An empty field gives "", which the host rejects.
     * Set when OK is pressed.
     */
    public String getFileName() {
        return mFileName;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.activity_new_job, null);

        mEditJobName = (EditText)view.findViewById(R.id.job_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_new_job)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String name = mEditJobName.getText().toString();
                        mFileName = name.isEmpty() || name.endsWith(".mmd") || name.endsWith(".mx") ? name : name + ".mmd";
                        mListener.onNewFile(NewFileDialog.this);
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
