// Stand-in for the Google Maps SDK class com.google.android.gms.maps.UiSettings.
package com.google.android.gms.maps;

/**
 * The map's on-screen controls.
 */
public final class UiSettings {
    private boolean mCompassEnabled = true;
    private boolean mZoomControlsEnabled = false;

    UiSettings() {
    }

    /**
     * Only stores the flag; the SDK also shows or hides the control.
     */
    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }
}
