/*
 * Asks the user to register the app and sets up its buttons. The positive button starts an APP
 * registration request. The negative button leaves the app unless an unexpired trial is running. A
 * neutral button, offered only before any trial exists, starts the trial from the current time.
 * Cancelling the dialog also closes the activity unless an unexpired trial is on.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.renveren.mobilemapperfield.MapActivity;
import com.renveren.mobilemapperfield.R;

import java.util.Calendar;

public class AppDialog extends PandoraDialog {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mMessageId = R.string.register_app_msg;
		mPositiveClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRequest(Pandora.OptionCode.APP);
			}
		};
		final Trial trial = new Trial(getActivity());
		mNegativeClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				MapActivity.setRegistrationDialogsVisibility(getActivity(), false, false);
				if (trial.isTrialModeOn() && !trial.isTrialModeExpired()) {
					dialogInterface.cancel();
				}else {
					// Without a running, unexpired trial the app shuts down: MapActivity is
					// stopped, the raw_data_recording preference is switched off, and the activity
					// is finished.
					MapActivity.stop(getActivity());
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor e = sp.edit();
					e.putBoolean("raw_data_recording", false);
					e.apply();
					getActivity().finish();
				}
			}
		};
		// The neutral listener is set only while no trial has been started or expired; all
		// listeners are assigned before delegating to super.onCreateDialog.
		if (!trial.isTrialModeOn() && !trial.isTrialModeExpired()) {
			mNeutralClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					long timestamp = Calendar.getInstance().getTimeInMillis();
					trial.startTrial(timestamp);
					MapActivity.setRegistrationDialogsVisibility(getActivity(), false, false);
				}
			};
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.cancel();
		Trial trial = new Trial(getActivity());
		if (!trial.isTrialModeOn() || trial.isTrialModeExpired()) {
			getActivity().finish();
		}
	}
}
