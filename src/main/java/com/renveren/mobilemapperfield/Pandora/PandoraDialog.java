/*
 * Shows a registration dialog with a popn input, a message, a status line and a progress bar, and
 * reports the outcome of a registration request sent through Pandora. Subclasses set mMessageId
 * and the click listeners before calling onCreateDialog, which reads them while building the
 * AlertDialog. The outcome arrives as local broadcasts: a failure shows a message and hides the
 * progress bar, and a success dismisses the dialog. The receivers are live only between onResume
 * and onPause. The input text, status text and progress visibility survive recreation through the
 * saved state bundle.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renveren.mobilemapperfield.R;

public class PandoraDialog extends DialogFragment {
    private static final String BUNDLE_INPUT_NAME = "popn";
    private static final String BUNDLE_MSG_NAME = "msg";
    private static final String BUNDLE_SHOW_PROGRESS = "progressVisibility";

    protected View.OnClickListener mPositiveClick;
    protected DialogInterface.OnClickListener mNeutralClick;
    protected DialogInterface.OnClickListener mNegativeClick;

    protected EditText mPopnCtrl;
    protected TextView mStatusCtrl;
    protected ProgressBar mProgressCtrl;

    protected int mMessageId;

    /**
     * Maps the status extra to a message, so status 3 (UNKNOWN_POPN) selects unknown_popn. A
     * missing extra reads as 0, which matches none of the kinds compared here, so it gets the
     * generic registration_failed text. The isAdded check is needed because getString fails on a
     * fragment that is not attached.
     */
    private BroadcastReceiver mFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("com.renveren.mobilemapperfield.pandora.status", 0);
            if (isAdded()) {
                String errMsg;
                if (status == Status.Kind.UNKNOWN_POPN.mStatus)
                    errMsg = getString(R.string.unknown_popn);
                else if (status == Status.Kind.POPN_IN_USE.mStatus)
                    errMsg = getString(R.string.popn_already_in_use);
                else if (status == Status.Kind.INVALID_OPTION.mStatus)
                    errMsg = getString(R.string.invalid_option_code);
                else
                    errMsg = getString(R.string.registration_failed);

                mStatusCtrl.setVisibility(View.VISIBLE);
                mStatusCtrl.setText(errMsg);
                // Hiding the progress bar while the status text is shown leaves the dialog ready
                // for another attempt.
                mProgressCtrl.setVisibility(View.INVISIBLE);
            }
        }
    };

    private BroadcastReceiver mSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any success broadcast closes the dialog, without looking at the intent.
            dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.activity_pandora, null);
        mPopnCtrl = v.findViewById(R.id.popn);
        // Restores the popn typed before the dialog was recreated.
        if (savedInstanceState != null && mPopnCtrl != null)
            mPopnCtrl.setText(savedInstanceState.getString(BUNDLE_INPUT_NAME));
        TextView tv = v.findViewById(R.id.message);
        tv.setText(getString(mMessageId));
        mProgressCtrl = v.findViewById(R.id.progressBar);
        mStatusCtrl = v.findViewById(R.id.status);
        if (savedInstanceState != null && mStatusCtrl != null) {
            String msg = savedInstanceState.getString(BUNDLE_MSG_NAME);
            // An empty saved status means none had been shown, so the status view keeps its layout
            // visibility.
            if (!msg.isEmpty()) {
                mStatusCtrl.setVisibility(View.VISIBLE);
                mStatusCtrl.setText(msg);
            }
        }
        if (savedInstanceState != null && mProgressCtrl != null) {
            int visibility = savedInstanceState.getInt(BUNDLE_SHOW_PROGRESS);
            // Only the three View visibility constants are applied, so any other saved int leaves
            // the layout's visibility in place.
            if (visibility == View.GONE || visibility == View.INVISIBLE || visibility == View.VISIBLE)
                mProgressCtrl.setVisibility(visibility);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.register_popn_title))
                .setView(v)
                .setPositiveButton(R.string.register_button, null)
                .setNegativeButton(R.string.cancel, mNegativeClick);
        // The start-trial button appears only when a subclass set mNeutralClick.
        if (mNeutralClick != null)
            builder.setNeutralButton(R.string.start_trial, mNeutralClick);
        AlertDialog dlg = builder.create();
        Window w = dlg.getWindow();
        if (w != null)
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dlg;
    }

    /**
     * Sends the registration for the typed popn along with both device serials, and an empty popn
     * does nothing. It only starts the request: the result comes back through the two receivers,
     * so here it just shows progress, hides the previous status and closes the keyboard.
     */
    public void startRequest(Pandora.OptionCode _optionCode) {
        Pandora pandora = new Pandora();
        String popn = mPopnCtrl.getText().toString();
        if (!popn.isEmpty()) {
            String serial = DeviceId.getSerial(getActivity());
            pandora.registerOption(_optionCode, popn, DeviceId.getSerialV2(getActivity()), serial, getActivity());
            if (mProgressCtrl != null)
                mProgressCtrl.setVisibility(View.VISIBLE);
            if (mStatusCtrl != null)
                mStatusCtrl.setVisibility(View.INVISIBLE);
            if (mPopnCtrl != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPopnCtrl.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so getButton returns the positive button only after this
        // call.
        super.onStart();

        AlertDialog dlg = (AlertDialog)getDialog();
        if (dlg != null) {
            Button positive = dlg.getButton(Dialog.BUTTON_POSITIVE);
            positive.setOnClickListener(mPositiveClick);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // Unregistering here pairs with onResume, so broadcasts that arrive while the fragment is
        // paused are not handled.
        lbm.unregisterReceiver(mFailureReceiver);
        lbm.unregisterReceiver(mSuccessReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.registerReceiver(mFailureReceiver, new IntentFilter("com.renveren.mobilemapperfield.pandora.failure"));
        lbm.registerReceiver(mSuccessReceiver, new IntentFilter("com.renveren.mobilemapperfield.pandora.success"));
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_INPUT_NAME, mPopnCtrl.getText().toString());
        outState.putString(BUNDLE_MSG_NAME, mStatusCtrl.getText().toString());
        outState.putInt(BUNDLE_SHOW_PROGRESS, mProgressCtrl.getVisibility());
    }
}
