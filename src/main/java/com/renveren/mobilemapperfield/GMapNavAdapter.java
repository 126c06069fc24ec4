/*
 * Shows a single destination marker on a navigation map. A destination set before the map is ready
 * is held in mCoordinates, and onMapReady places it with the camera centred on it. With no pending
 * destination, the camera is restored from saved preferences instead.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GMapNavAdapter extends GMapBasicAdapter {

    private Marker mNavMarker;
    private LatLng mCoordinates;

    GMapNavAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);
        Context context = mContext.get();

        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Coordinates are stored as the raw bits of doubles in long preferences; missing
            // entries give 0 for latitude, longitude and zoom.
            double latitude = Double.longBitsToDouble(sp.getLong("cameraLatitude", 0));
            double longitude = Double.longBitsToDouble(sp.getLong("cameraLongitude", 0));
            float zoom = sp.getFloat("cameraZoom", 0);
            CameraUpdate cu;
            LatLng position = mCoordinates != null ? mCoordinates : new LatLng(latitude, longitude);
            cu = CameraUpdateFactory.newLatLngZoom(position, zoom);
            map.animateCamera(cu);
            if (mCoordinates != null) {
                MarkerOptions marker = new MarkerOptions()
                        .position(mCoordinates)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_finish));
                mNavMarker = map.addMarker(marker);
                // Cleared so that the pending destination is applied only once.
                mCoordinates = null;
            }
        }
    }

    /**
     * Before the map exists, the destination is only remembered. The first marker is added without
     * moving the camera; later calls move the marker and animate the camera to it.
     */
    void setMarker(double latitude, double longitude) {
        LatLng dest = new LatLng(latitude, longitude);
        if (mapView() == null) {
            mCoordinates = dest;
        }else {
            if (mNavMarker == null) {
                MarkerOptions marker = new MarkerOptions()
                        .position(dest)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_finish));
                mNavMarker = mapView().addMarker(marker);
            }else {
                mNavMarker.setPosition(dest);
                CameraUpdate cu = CameraUpdateFactory.newLatLng(dest);
                mapView().animateCamera(cu);
            }
        }
    }
}
