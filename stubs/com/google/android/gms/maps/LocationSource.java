// Stand-in for the Google Maps SDK interface com.google.android.gms.maps.LocationSource.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Feeds the my-location layer. The map activates the source while the layer is on.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
