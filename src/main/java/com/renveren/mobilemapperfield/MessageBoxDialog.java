/*
 * Shows an alert with a title resource, message text and an OK button, wrapped in a
 * DialogFragment. The static show helpers build it and add it to the activity's fragment manager.
 * Title id and message go into the saved state and come back in onCreateDialog.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageBoxDialog extends DialogFragment {

    private int mTitleId;
    private String mMessage;

    static public void show(int titleId, int messageId, Activity activity) {

        final MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.setTitle(titleId);
        // Resolved to a String so it can be saved in the bundle.
        dialog.setMessage(activity.getText(messageId).toString());
        dialog.show(activity.getFragmentManager(), "MessageBoxDialog");
    }

    static public void show(int titleId, String message, Activity activity) {

        final MessageBoxDialog dialog = new MessageBoxDialog();
        dialog.setTitle(titleId);
        dialog.setMessage(message);
        dialog.show(activity.getFragmentManager(), "MessageBoxDialog");
    }

    public void setTitle(int titleId) {
        mTitleId = titleId;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("title", mTitleId);
        bundle.putString("message", mMessage);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On recreation the saved values fill the fields, which are unset in a new fragment.
        if (savedInstanceState != null) {
            mTitleId = savedInstanceState.getInt("title");
            mMessage = savedInstanceState.getString("message");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitleId)
                .setMessage(mMessage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
