// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

/**
 * Creates marker images. Like the SDK, nothing is loaded here: the descriptor only names its
 * source.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_ORANGE = 30.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_CYAN = 180.0f;
    public static final float HUE_BLUE = 240.0f;
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * These work at any time, unlike the SDK, whose factory throws until the map library is
     * initialized.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor("defaultMarker", null);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker", hue);
    }

    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor("asset", assetName);
    }

    public static BitmapDescriptor fromPath(String absolutePath) {
        return new BitmapDescriptor("path", absolutePath);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource", resourceId);
    }
}
