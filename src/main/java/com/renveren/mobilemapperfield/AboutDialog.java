/*
 * Builds an About dialog from the dialog_about layout. Its version label holds the localized
 * version string followed by this package's versionName from PackageManager, and the dialog is
 * titled with the about string.
 */
package com.renveren.mobilemapperfield;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * This dialog shows general information about the application.
 */
public class AboutDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_about, null);
		TextView versionView = (TextView) dialogView
				.findViewById(R.id.app_version);

		Context context = getActivity();
		String packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			// "%s %s" joins the label and the version with one space, so "Version" and "1.2" give
			// "Version 1.2".
			versionView.setText(String.format("%s %s",
					context.getString(R.string.version),
					info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// Can not occur
			Log.d("AboutDialog", e.toString());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_about).setView(dialogView);

		return builder.create();
	}
}
