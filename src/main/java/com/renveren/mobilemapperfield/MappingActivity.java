/*
 * Lets the user pick one location by tapping a map, marks it, and returns its latitude and
 * longitude through the Done menu item as a RESULT_OK intent. An optional job name opens GisData
 * for the map adapter, and the layer name selects the marker icon. The picked position is kept
 * across recreation in the saved state and re-marked once the map is ready.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MappingActivity extends Activity implements GoogleMap.OnMapClickListener, OnMapReadyCallback {

    public static final String EXTRA_LONGITUDE = "com.renveren.mobilemapperfield.LONGITUDE";
    public static final String EXTRA_LATITUDE = "com.renveren.mobilemapperfield.LATITUDE";
    public static final String EXTRA_JOB_NAME = "com.renveren.mobilemapperfield.JOB_NAME";
    public static final String EXTRA_LAYER_NAME = "com.renveren.mobilemapperfield.LAYER_NAME";

    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";

    /**
     * Moves the camera to the last known position before forwarding readiness, so the listener
     * runs after the initial view is set.
     */
    static class MapAdapter extends GMapBasicAdapter {
        public MapAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            super.onMapReady(googleMap);

            this.moveToLastKnownPos();
            if (mMapReadyCallback != null) mMapReadyCallback.onMapReady(googleMap);
        }

        public void setMapReadyListener(OnMapReadyCallback callback) {
            mMapReadyCallback = callback;
        }

        OnMapReadyCallback mMapReadyCallback;
    }

    protected MapAdapter mMapAdapter;
    private double mLatitude;
    private double mLongitude;
    private Marker mMarker = null;
    private BitmapDescriptor mIcon;
    /**
     * True once a position exists, from a tap or restored state; it gates the Done item and what
     * is saved.
     */
    protected boolean mIsValid = false;
    private GisData mGisData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapping);

        // Restores only when both coordinates were saved, which happens only for a valid pick.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LATITUDE_KEY) && savedInstanceState.containsKey(LONGITUDE_KEY)) {
                mLatitude = savedInstanceState.getDouble(LATITUDE_KEY);
                mLongitude = savedInstanceState.getDouble(LONGITUDE_KEY);
                mIsValid = true;
            }
        }

        mMapAdapter = new MapAdapter(this);
        mMapAdapter.setOnMapClickListener(this);
        mMapAdapter.setMapReadyListener(this);

        final Intent intent = getIntent();
        final String jobName = intent.getStringExtra(EXTRA_JOB_NAME);
        if (jobName != null) {
            mGisData = GisData.open(jobName, this);
            // open can return null; the adapter then gets no data.
            if (mGisData != null)
                mMapAdapter.dataChanged(mGisData);
        }

        final String layerName = intent.getStringExtra(EXTRA_LAYER_NAME);
        final LayerPreference layerPreference = new LayerPreference(this, true);
        final String markerIconName = layerPreference.getMarkerIconName(layerName);
        final PointMarkers pointMarkers = new PointMarkers(this);
        mIcon = pointMarkers.getGMapBitmap(markerIconName,this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (mIsValid) {
            state.putDouble(LATITUDE_KEY, mLatitude);
            state.putDouble(LONGITUDE_KEY, mLongitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Re-creates the marker for a restored pick; the listener is then cleared so this runs
        // once.
        if (mIsValid) {
            LatLng position = new LatLng(mLatitude, mLongitude);
            addMarker(position);
        }
        mMapAdapter.setMapReadyListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapping, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        final MenuItem doneMenuItem = menu.findItem(R.id.action_done);
        // Done is hidden and disabled until a position is picked; onMapClick calls
        // invalidateOptionsMenu to run this again.
        doneMenuItem.setEnabled(mIsValid);
        doneMenuItem.setVisible(mIsValid);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if (id == R.id.action_done) {
            final Intent intent = new Intent();
            intent.putExtra(EXTRA_LATITUDE, mLatitude);
            intent.putExtra(EXTRA_LONGITUDE, mLongitude);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addMarker(LatLng position) {

        // The first tap creates the marker and later taps move it, so there is at most one.
        if (mMarker == null) {
            mMarker = mMapAdapter.mapView().addMarker(new MarkerOptions()
                    .position(position)
                    .icon(mIcon));
        } else {
            mMarker.setPosition(position);
        }
    }

    @Override
    public void onMapClick(LatLng position) {
        addMarker(position);
        mLatitude = position.latitude;
        mLongitude = position.longitude;
        mIsValid = true;
        invalidateOptionsMenu();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // mGisData stays null without a job name or when open fails, hence the checks.
        if (mMapAdapter != null)
            mMapAdapter.close();

        if (mGisData != null)
            mGisData.close();
    }
}
