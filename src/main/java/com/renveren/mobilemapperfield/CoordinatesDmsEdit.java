/*
 * Edits a geographic position as separate degree, minute and second text fields for latitude and
 * longitude, and converts between those fields and decimal degrees. The constructor finds six
 * EditText views inside the given view and puts a min/max input filter on each. read joins one
 * field triple into a signed decimal value, and set splits decimal degrees back into the fields.
 * Altitude is not edited and is always reported as zero.
 */
package com.renveren.mobilemapperfield;

import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public class CoordinatesDmsEdit extends CoordinatesEdit {
    private static final String TAG = "DmsEdit";

    private EditText mDegreeLatitude = null;
    private EditText mMinuteLatitude = null;
    private EditText mSecondLatitude = null;

    private EditText mDegreeLongitude = null;
    private EditText mMinuteLongitude = null;
    private EditText mSecondLongitude = null;

    private final View mView;

    public CoordinatesDmsEdit(View mapFragment) {

        mView = mapFragment;

        init();
    }

    private void init() {

        mDegreeLatitude = (EditText) mView.findViewById(R.id.latitude_degree);
        // Only the degree filters get a negative lower bound, because the sign is carried by the
        // degree field alone while minutes and seconds stay unsigned.
        mDegreeLatitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(-90, 90)});
        mMinuteLatitude = (EditText) mView.findViewById(R.id.latitude_minute);
        mMinuteLatitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(0, 59)});
        mSecondLatitude = (EditText) mView.findViewById(R.id.latitude_second);
        mSecondLatitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(0, 59.99999, 5)});

        mDegreeLongitude = (EditText) mView.findViewById(R.id.longitude_degree);
        mDegreeLongitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(-180, 180)});
        mMinuteLongitude = (EditText) mView.findViewById(R.id.longitude_minute);
        mMinuteLongitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(0, 59)});
        mSecondLongitude = (EditText) mView.findViewById(R.id.longitude_second);
        mSecondLongitude.setFilters(new InputFilter[]{new InputFilterMinMaxValue(0, 59.99999, 5)});

    }

    /**
     * Each part that is empty or not a number is logged and counts as zero, so a blank minute or
     * second field still gives a result. Example: "-12", "30", "36" gives 12 + 0.5 + 0.01 = 12.51,
     * then the sign makes it -12.51.
     */
    private double read(EditText degree, EditText minute, EditText second) {
        double seconds = 0;
        try {
            seconds = Double.parseDouble(second.getText().toString()) / 3600;
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
        }

        double minutes = 0;
        try {
            minutes = Double.parseDouble(minute.getText().toString()) / 60;
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
        }

        boolean positive = true;
        double degrees = 0;
        try {
            String dString = degree.getText().toString();
            if (!dString.isEmpty()) {
                degrees = Math.abs(Double.parseDouble(dString));
                // The sign is read from the text, not from the parsed number, so "-0" keeps its
                // sign: "-0" with 30 minutes gives -0.5.
                positive = (dString.charAt(0) == '-') ? false: true;
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, e.toString());
        }

        int sign = positive ? 1 : -1;

        return sign * (degrees + minutes + seconds);
    }

    @Override
    public double getLatitude() {
        double latitude = read(mDegreeLatitude, mMinuteLatitude, mSecondLatitude);

        return latitude;
    }

    @Override
    public double getLongitude() {
        double longitude = read(mDegreeLongitude, mMinuteLongitude, mSecondLongitude);

        return longitude;
    }

    @Override
    public double getAltitude() {
        return 0d;
    }

    @Override
    public void set(double lon, double lat, double alt) {
        // Converts degrees to total seconds and rounds half up to five decimals of a second.
        // Example: 52.51014 becomes 189036.504 s, so degrees 52, minutes 1836.504 / 60 = 30,
        // seconds 36.50400. The "-" is written separately because getDegrees gives 0 for values
        // between -1 and 0.
        double seconds = Math.floor(lat * 3600 * 100000 + 0.5) / 100000;
        mDegreeLatitude.setText((seconds < 0 ? "-" : "") + String.format(Locale.ENGLISH, "%d", Math.abs(getDegrees(seconds))));
        mMinuteLatitude.setText(String.format(Locale.ENGLISH, "%d", Math.abs(getMinutes(seconds))));
        mSecondLatitude.setText(String.format(Locale.ENGLISH, "%.5f", Math.abs(getSeconds(seconds))));

        seconds = Math.floor(lon * 3600 * 100000 + 0.5) / 100000;
        mDegreeLongitude.setText((seconds < 0 ? "-" : "") + String.format(Locale.ENGLISH, "%d", Math.abs(getDegrees(seconds))));
        mMinuteLongitude.setText(String.format(Locale.ENGLISH, "%d", Math.abs(getMinutes(seconds))));
        mSecondLongitude.setText(String.format(Locale.ENGLISH, "%.5f", Math.abs(getSeconds(seconds))));
    }

    /**
     * The int cast truncates toward zero and Java's % keeps the sign of the dividend, so a
     * negative total gives negative parts. The callers in set take absolute values.
     */
    private int getDegrees(double degrees) {
        return (int) (degrees / 3600);
    }

    private int getMinutes(double degrees) {
        return (int) ((degrees % 3600) / 60);
    }

    /**
     * Example: 189036.5 % 3600 = 1836.5, and 1836.5 % 60 = 36.5 seconds.
     */
    private double getSeconds(double degrees) {
        return (degrees % 3600) % 60;
    }
}
