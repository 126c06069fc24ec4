/*
 * Sets up the registration dialog for the RAW_DATA option: the positive button starts that
 * request, and cancelling turns raw-data recording off. No neutral button is shown because
 * mNeutralClick is never set.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.renveren.mobilemapperfield.MapActivity;
import com.renveren.mobilemapperfield.R;
import com.renveren.ublox.Recorder;

public class RawDataDialog extends PandoraDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mMessageId = R.string.register_app_msg;
        mMessageId = R.string.register_raw_data_msg;

        mPositiveClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequest(Pandora.OptionCode.RAW_DATA);
            }
        };

        // Cancelling clears the raw_data_recording preference, stops the Recorder service and
        // hides the registration dialogs through MapActivity.
        mNegativeClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean( "raw_data_recording", false);
                editor.apply();
                Context ctxt = getActivity();
                ctxt.stopService( new Intent(ctxt, Recorder.class));
                MapActivity.setRegistrationDialogsVisibility(getActivity(), false, false);
            }
        };

        // The message id and the listeners must be assigned before this call, since the base class
        // reads them while building the dialog.
        return super.onCreateDialog(savedInstanceState);
    }
}
