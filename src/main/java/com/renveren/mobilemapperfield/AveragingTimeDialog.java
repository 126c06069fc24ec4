/*
 * The caller presets the value with setAveragingTime, shows the fragment, and then reads
 * getAveragingTime inside the Listener callback that OK triggers. Cancel closes the dialog without
 * calling the listener, and the stored value stays as it was. The units label is always set to the
 * seconds string.
 */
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
import android.widget.TextView;

/**
 * Asks for the averaging time of manual line logging, in seconds (one fix a second). OK hands the
 * value to the host activity.
 */
public class AveragingTimeDialog extends DialogFragment {

    public interface Listener {
        public void onAveragingTimeSelected(DialogFragment dialog);
    }

    private Listener mListener;
    private EditText mEditAveragingTime;
    private int mAveragingTime = 0;

    /**
     * Call before show() to fill in the current averaging time.
     */
    public void setAveragingTime(int time) {
        mAveragingTime = time;
    }

    /**
     * The value in the field when OK was pressed; an empty field gives 0.
     */
    public int getAveragingTime() {
        return mAveragingTime;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener; otherwise this cast throws ClassCastException
        // when the fragment is attached.
        mListener = (Listener)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_averaging_time, null);

        mEditAveragingTime = (EditText)view.findViewById(R.id.averaging_time);
        // The preset, 0 by default, is written as text, so the field is never empty when the
        // dialog opens.
        mEditAveragingTime.setText(Integer.toString(mAveragingTime));

        ((TextView)view.findViewById(R.id.units)).setText(R.string.s);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_averaging_time)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String value = mEditAveragingTime.getText().toString();
                        // An empty field gives 0. Any other text that is not a decimal int makes
                        // parseInt throw NumberFormatException, for example a value above
                        // 2147483647.
                        mAveragingTime = value.isEmpty() ? 0 : Integer.parseInt(value);
                        // The host receives the fragment itself and reads the result through
                        // getAveragingTime, so the parsed value must be stored before this call.
                        mListener.onAveragingTimeSelected(AveragingTimeDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Dialog dialog = builder.create();

        // Asks for the soft keyboard to open together with the dialog, so the number can be typed
        // straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }
}
