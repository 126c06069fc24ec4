// Stand-in for the Google Maps SDK class com.google.android.gms.maps.GoogleMap (the real SDK is not on Maven Central).
package com.google.android.gms.maps;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a MapFragment stand-in. It draws nothing: it keeps what the app adds (markers,
 * polylines, polygons, circles, tile overlays), the camera, the map type, the my-location layer
 * state and the listeners. The get... accessors and click.../cameraIdle methods marked
 * "stand-in" are not in the SDK: they let a test read what the app drew and play the user's taps.
 * Like the SDK, it must be used on the main thread, and listeners are called there.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final MapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private int mNextId = 0;

    private CameraPosition mCamera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int mMapType = MAP_TYPE_NORMAL;

    private boolean mMyLocationEnabled = false;
    private LocationSource mLocationSource;
    private Location mMyLocation;
    private final LocationSource.OnLocationChangedListener mLocationListener =
            location -> mMyLocation = new Location(location);

    private InfoWindowAdapter mInfoWindowAdapter;
    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;
    private OnPolygonClickListener mOnPolygonClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap(MapFragment fragment) {
        mFragment = fragment;
    }

    // ---------------------------------------------------------------- drawing

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextId++, options);
        purgeSometimes();
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + mNextId++, options);
        purgeSometimes();
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + mNextId++, options);
        purgeSometimes();
        mPolygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("ci" + mNextId++, options);
        purgeSometimes();
        mCircles.add(circle);
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay("to" + mNextId++, options);
        purgeSometimes();
        mTileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, polyline, polygon, circle and tile overlay. */
    public void clear() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        for (Polyline polyline : mPolylines) {
            polyline.remove();
        }
        for (Polygon polygon : mPolygons) {
            polygon.remove();
        }
        for (Circle circle : mCircles) {
            circle.remove();
        }
        for (TileOverlay overlay : mTileOverlays) {
            overlay.remove();
        }
        purge();
    }

    /** Every so many additions, drops removed objects so the lists do not keep growing. */
    private void purgeSometimes() {
        if (mNextId % 256 == 0) {
            purge();
        }
    }

    /** Drops the objects whose remove() was called. */
    private void purge() {
        mMarkers.removeIf(Marker::isRemoved);
        mPolylines.removeIf(Polyline::isRemoved);
        mPolygons.removeIf(Polygon::isRemoved);
        mCircles.removeIf(Circle::isRemoved);
        mTileOverlays.removeIf(TileOverlay::isRemoved);
        if (mInfoWindowMarker != null && mInfoWindowMarker.isRemoved()) {
            mInfoWindowMarker = null;
            mInfoWindowView = null;
        }
    }

    // ---------------------------------------------------------------- camera

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * Moves the camera at once (the stand-in does not animate); the camera-idle listener is called
     * afterwards from the main looper, as when an animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Moves the camera and tells the camera-move listener; the camera-idle listener is called
     * afterwards from the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.mMove.apply(mCamera);
        LatLng target = position.target;
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, target.latitude));
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCamera = new CameraPosition(new LatLng(latitude, target.longitude), zoom, position.tilt,
                position.bearing);
        if (mOnCameraMoveListener != null) {
            mOnCameraMoveListener.onCameraMove();
        }
        mHandler.post(this::cameraIdle);
    }

    public Projection getProjection() {
        int width = 0;
        int height = 0;
        float density = Resources.getSystem().getDisplayMetrics().density;
        View view = mFragment.getView();
        if (view != null) {
            width = view.getWidth();
            height = view.getHeight();
            density = view.getResources().getDisplayMetrics().density;
        }
        if (width == 0 || height == 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }
        return new Projection(mCamera, width, height, density);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /** Stand-in accessor (the SDK has it too). */
    public int getMapType() {
        return mMapType;
    }

    // ---------------------------------------------------------------- my location

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * Turns the my-location layer on or off. As in the SDK, turning it on without a location
     * permission throws SecurityException. While on, the location source is active.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            Activity activity = mFragment.getActivity();
            if (activity != null
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException(
                        "my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
            }
        }
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mLocationListener);
            } else {
                mLocationSource.deactivate();
            }
        }
    }

    /** Sets where the my-location layer gets its fixes; null stops the current source. */
    public void setLocationSource(LocationSource source) {
        if (mMyLocationEnabled && mLocationSource != null) {
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        if (mMyLocationEnabled && source != null) {
            source.activate(mLocationListener);
        }
    }

    /** Stand-in accessor: the last fix the location source gave the my-location layer. */
    public Location getMyLocation() {
        return mMyLocation;
    }

    // ---------------------------------------------------------------- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        mOnPolygonClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    /**
     * Stand-in: shows the info window of the marker (Marker.showInfoWindow calls this). The view
     * comes from the InfoWindowAdapter: getInfoWindow, else getInfoContents. Without an adapter
     * view, only a marker with a title gets the default window.
     */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (mInfoWindowAdapter != null) {
            view = mInfoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() == null) {
            return;
        }
        mInfoWindowMarker = marker;
        mInfoWindowView = view;
    }

    // ---------------------------------------------------------------- stand-in: read what the app drew

    /** Stand-in accessor: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        purge();
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** Stand-in accessor: the polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        purge();
        return Collections.unmodifiableList(new ArrayList<>(mPolylines));
    }

    /** Stand-in accessor: the polygons on the map, in the order they were added. */
    public List<Polygon> getPolygons() {
        purge();
        return Collections.unmodifiableList(new ArrayList<>(mPolygons));
    }

    /** Stand-in accessor: the circles on the map, in the order they were added. */
    public List<Circle> getCircles() {
        purge();
        return Collections.unmodifiableList(new ArrayList<>(mCircles));
    }

    /** Stand-in accessor: the tile overlays on the map, in the order they were added. */
    public List<TileOverlay> getTileOverlays() {
        purge();
        return Collections.unmodifiableList(new ArrayList<>(mTileOverlays));
    }

    /** Stand-in accessor. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /** Stand-in accessor: the marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        purge();
        return mInfoWindowMarker;
    }

    /** Stand-in accessor: the adapter's view of the shown info window (null: default window). */
    public View getInfoWindowView() {
        purge();
        return mInfoWindowView;
    }

    /** Stand-in accessor: the active location source, or null. */
    public LocationSource getLocationSource() {
        return mLocationSource;
    }

    // ---------------------------------------------------------------- stand-in: play the user

    /**
     * Stand-in: a tap on the marker. The marker-click listener runs; when there is none or it
     * returns false, the default happens: the camera centers on the marker and its info window is
     * shown.
     */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** Stand-in: a tap on the polyline; only clickable polylines report it. */
    public void clickPolyline(Polyline polyline) {
        if (polyline.isClickable() && mOnPolylineClickListener != null) {
            mOnPolylineClickListener.onPolylineClick(polyline);
        }
    }

    /** Stand-in: a tap on the polygon; only clickable polygons report it. */
    public void clickPolygon(Polygon polygon) {
        if (polygon.isClickable() && mOnPolygonClickListener != null) {
            mOnPolygonClickListener.onPolygonClick(polygon);
        }
    }

    /** Stand-in: a tap on the map away from any object. It closes the shown info window. */
    public void clickMap(LatLng point) {
        mInfoWindowMarker = null;
        mInfoWindowView = null;
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    /**
     * Stand-in: a tap on the my-location button. When the listener is missing or returns false,
     * the camera centers on the last fix.
     */
    public void clickMyLocationButton() {
        if (mOnMyLocationButtonClickListener != null
                && mOnMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (mMyLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude())));
        }
    }

    /** Stand-in: the camera has stopped moving. */
    public void cameraIdle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }
}
