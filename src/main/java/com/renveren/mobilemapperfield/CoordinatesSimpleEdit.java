/*
 * Edits a coordinate as two plain decimal text fields. The fields hold either geographic latitude
 * and longitude in degrees, or projected X and Y in the given unit. The constructor stores the
 * mode and the unit title, then init binds the fields, their filters and the header labels. set
 * writes formatted values, the getters parse them back, and altitude is fixed at zero.
 */
package com.renveren.mobilemapperfield;

import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class CoordinatesSimpleEdit extends CoordinatesEdit {

    private View mView;
    private String mUnitsTitle;
    private boolean mIsGeographic = true;
    private EditText mLatitude;
    private EditText mLongitude;

    public CoordinatesSimpleEdit(View mapFragment, boolean isGeographic, String unitsTitle) {

        mView = mapFragment;
        mIsGeographic = isGeographic;
        mUnitsTitle = unitsTitle;

        init();
    }

    private void init() {

        // The geographic branch passes bounds of ±90 and ±180 to the filters. The unit labels are
        // set only in the projected branch, so here they keep whatever the layout gives them.
        if (mIsGeographic) {

            mLatitude = (EditText) mView.findViewById(R.id.latitude);
            mLatitude.setFilters(new InputFilter[] { new InputFilterMinMaxValue(-90, 90, 8) });
            mLongitude = (EditText) mView.findViewById(R.id.longitude);
            mLongitude.setFilters(new InputFilter[] { new InputFilterMinMaxValue(-180, 180, 8) });

            TextView latitudeHeaderTextView = (TextView) mView.findViewById(R.id.latitude_header);
            latitudeHeaderTextView.setText(R.string.latitude);

            TextView longitudeHeaderTextView = (TextView) mView.findViewById(R.id.longitude_header);
            longitudeHeaderTextView.setText(R.string.longitude);

        } else {

            // In projected mode mLatitude is bound to the view with id longitude and mLongitude to
            // the view with id latitude. Values from getLatitude and set's lat argument therefore
            // go through the longitude field.
            mLatitude = (EditText) mView.findViewById(R.id.longitude);
            mLatitude.setFilters(new InputFilter[] { new InputFilterMinMaxValue(-999999999.0, 999999999.0, 3) });
            mLongitude = (EditText) mView.findViewById(R.id.latitude);
            mLongitude.setFilters(new InputFilter[] { new InputFilterMinMaxValue(-999999999.0, 999999999.0, 3) });

            TextView latitudeHeaderTextView = (TextView) mView.findViewById(R.id.latitude_header);
            latitudeHeaderTextView.setText(R.string.coordinate_x);

            TextView longitudeHeaderTextView = (TextView) mView.findViewById(R.id.longitude_header);
            longitudeHeaderTextView.setText(R.string.coordinate_y);

            TextView unit1 = (TextView) mView.findViewById(R.id.unit1);
            unit1.setText(mUnitsTitle);
            TextView unit2 = (TextView) mView.findViewById(R.id.unit2);
            unit2.setText(mUnitsTitle);

        }
    }

    @Override
    public double getAltitude() {
        return 0;
    }

    @Override
    public void set(double lon, double lat, double alt) {

        ////////////////////////////////////////////////////////
        // initialize coordinates edit
        ////////////////////////////////////////////////////////
        String fmt;
        // Eight decimals are used for degrees and three for projected units. Locale.ENGLISH keeps
        // '.' as the decimal separator, so Double.parseDouble in read can parse the text back.
        if (mIsGeographic) {
            fmt = "%.8f";
        } else {
            fmt = "%.3f";
        }
        mLatitude.setText(String.format(Locale.ENGLISH, fmt, lat));
        mLongitude.setText(String.format(Locale.ENGLISH, fmt, lon));
    }

    /**
     * Empty text returns 0.0 without an exception, and text that doesn't parse is logged and also
     * gives 0.0, so a caller cannot tell a blank field from zero.
     */
    private double read(EditText editText) {

        double coordinate = 0.0;

        try {

            String coordinateStr = editText.getText().toString();
            if (!coordinateStr.isEmpty())
                coordinate = Double.parseDouble(coordinateStr);

        } catch (NumberFormatException e) {

            Log.d("CoordinateSimpleEdit", e.toString());
        }

        return coordinate;
    }

    @Override
    public double getLatitude() {
        return read(mLatitude);
    }

    @Override
    public double getLongitude() {
        return read(mLongitude);
    }
}
