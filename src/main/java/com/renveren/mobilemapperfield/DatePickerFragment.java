package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date for a date attribute. It opens on the date given by setDate, or on today, and hands
 * the chosen date to the host activity.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface Listener {
        /**
         * month is zero-based, as in Calendar.
         */
        public void onDateSet(int year, int month, int day);
    }

    private static final String KEY_DATE = "date";

    private Listener mListener;
    private Date mDate = null;

    /**
     * Call before show(). Without it the picker opens on today.
     */
    public void setDate(Date date) {
        mDate = date;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Listener, or this throws ClassCastException.
        mListener = (Listener)activity;
    }

    /**
     * Keeps the preset date when the fragment is recreated; the picker keeps its own selection.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDate != null)
            outState.putLong(KEY_DATE, mDate.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DATE)) {
            mDate = new Date(savedInstanceState.getLong(KEY_DATE));
        }

        Calendar calendar = Calendar.getInstance();
        if (mDate != null)
            calendar.setTime(mDate);

        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        mListener.onDateSet(year, month, day);
    }
}
