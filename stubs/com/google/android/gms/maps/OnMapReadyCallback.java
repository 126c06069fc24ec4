// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.OnMapReadyCallback.
package com.google.android.gms.maps;

/**
 * Receives the map once it is ready, on the main thread.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
