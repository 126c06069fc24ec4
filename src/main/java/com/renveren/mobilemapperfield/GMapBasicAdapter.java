/*
 * Keeps a Google map in step with GIS data. It draws vector features as markers, polylines and
 * polygons, and shows background rasters, KML files and web map tiles as overlays. Three parallel
 * lists hold each layer, its preference source and the shapes drawn for it. A layer's position in
 * these lists plus one is its z-index. After each camera move, spatially indexed layers are
 * redrawn for the visible region only, while other layers are drawn whole; both stop after one
 * second per layer and retry 500 ms later through a handler. dataChanged rebuilds everything,
 * pause and resume gate syncing, and stop and moveToLastKnownPos save and restore the camera in
 * shared preferences.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.data.kml.KmlLayer;
import com.renveren.mobilemapperfield.Tiles.GDALProvider;
import com.renveren.mobilemapperfield.Tiles.WMSQuery;
import com.renveren.mobilemapperfield.Tiles.WMSTileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The map calls back into this class: onMapReady once the map exists, then onCameraMove while the
 * camera moves and onCameraIdle after each pan or zoom ends.
 */
public class GMapBasicAdapter implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener {

    private static final String TAG = "GMapBasicAdapter";
    /**
     * Indices into mLineStyle; a layer preference's line style value selects one of these four
     * entries.
     */
    private final static int LINE_STYLE_SOLID_THIN = 0;
    private final static int LINE_STYLE_SOLID_MEDIUM = 1;
    private final static int LINE_STYLE_SOLID_THICK = 2;
    private final static int LINE_STYLE_DASH_THIN = 3;
    /**
     * Palette indexed by the color and contour color values from LayerPreference; the seven
     * entries are the only valid indices.
     */
    private static int[] mLineColors = {Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.argb(255, 255, 128, 0 ), Color.RED, Color.YELLOW};
    /**
     * The same seven hues with zero alpha at matching positions, used as polygon fill when the
     * fill type is FILL_TYPE_TRANSPARENT.
     */
    private static int[] mColorsTransparent = {0x000000FF, 0x0000FFFF, 0x0000FF00, 0x00FF00FF, Color.argb(0, 255, 128, 0 ), 0x00FF0000, 0x00FFFF00};
    /**
     * Any fill type other than this value gives polygons an opaque fill from mLineColors.
     */
    private static final int FILL_TYPE_TRANSPARENT = 1;
    private GoogleMap mMapView;
    private MapScaleBar mScaleBar;
    /**
     * Holds the application context weakly, so every user calls get() and handles a null result.
     */
    WeakReference<Context> mContext;

    /**
     * Set to true once every non-spatial layer has been drawn completely, after which
     * addFeatures() returns at once; dataChanged sets it back to false.
     */
    private boolean mIsNonSpatialSynced = false;
    private boolean mIsSpatialSynced = false;

    //Normal and Background layers
    List<GisData.GisLayer> mLayers = new ArrayList<>();
    /**
     * mNormalPref styles layers from the main data, and mBckgPref styles background layers and
     * decides which raster and KML overlays are visible.
     */
    private LayerPreference mNormalPref, mBckgPref;
    /**
     * Parallel to mLayers: entry i is the preference object for the layer at index i.
     */
    private List<LayerPreference> mPreferenceLinks = new ArrayList<>();
    /**
     * Parallel to mLayers: for each layer, maps a feature id to what was drawn for it, which is a
     * Marker, Polyline, Polygon, a list of these for multi-part geometries, or null when the
     * feature had no drawable geometry.
     */
    private List<Map<Long, Object>> mFeaturesView = new ArrayList<>();

    //Background contents
    private BackgroundData mBackgroundData;
    private List<Container> mOverlays;

    /**
     * Turns marker icon names from the preferences into map bitmaps.
     */
    PointMarkers mMarkers;
    private LinearUnits mLinearUnits;

    /**
     * Reused buffer of the feature ids visited while syncing one spatial layer; it is cleared
     * before and after each layer, so it never carries ids across layers.
     */
    private ArrayList<Long> mVisibleFeatures = new ArrayList<>(1024);

    /**
     * Stroke width in pixels and an optional dash pattern; a null pattern draws a solid line.
     */
    private static final class LineStyle {
        int mWidth;
        List<PatternItem> mPattern;
        LineStyle(int width, List<PatternItem> pattern) {
            mWidth = width;
            mPattern = pattern;
        }
    }

    /**
     * Order matches the LINE_STYLE constants: thin 5 px, medium 10 px, thick 15 px, and a 5 px
     * line with 15 px dashes and 8 px gaps.
     */
    private final LineStyle[] mLineStyle = new LineStyle[] {
        new LineStyle(5, null),
        new LineStyle(10, null),
        new LineStyle(15, null),
        new LineStyle(5,  Arrays.asList(new PatternItem[] {new Dash(15.0f), new Gap(8.0f)}))};
    /**
     * True from construction until onMapReady, and again between pause and resume; syncFeatures
     * does nothing while it is set.
     */
    private boolean mIsPaused;
    private GoogleMap.OnMapClickListener mOnMapClickListener = null;
    /**
     * Each flag records whether its listener has been handed to the map, so onMapReady does not
     * set it a second time.
     */
    private boolean isCustomMapClicker = false;
    private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = null;
    private boolean isCustomMarkerClicker = false;
    /**
     * A Handler built with no arguments posts to the looper of the thread that creates the
     * adapter, so retries run on that thread.
     */
    private Handler mSyncHandler = new Handler();
    /**
     * Posted 500 ms after a sync runs out of time, so drawing continues in slices instead of
     * blocking the thread.
     */
    private Runnable mSyncRunnable = new Runnable() {
        @Override
        public void run() {
            GMapBasicAdapter.this.resyncFeatures();
        }
    };

    /**
     * Attached to every drawn marker, polyline and polygon, so a click handler can find the layer
     * index in mLayers and the feature id; a vertex id of -1 means the shape is not tied to a
     * vertex.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unchecked"})
    static class Tag {
        long mLayerId;
        long mFeatureId;
        long mVertexId;

        Tag(long layerId, long featureId) {
            mLayerId = layerId;
            mFeatureId = featureId;
            mVertexId = -1;
        }

        Tag(long layerId, long featureId, long vertexId) {
            mLayerId = layerId;
            mFeatureId = featureId;
            mVertexId = vertexId;
        }
    }

    /**
     * Must run after the activity layout holding R.id.map and R.id.scale_bar is inflated. The map
     * itself arrives later in onMapReady, and until then the adapter stays paused and most methods
     * return early.
     */
    GMapBasicAdapter(Activity activity) {

        Context context = activity.getApplicationContext();
        mContext = new WeakReference<>(context);
        mMarkers = new PointMarkers(context);

        mScaleBar = activity.findViewById(R.id.scale_bar);

        MapFragment mapFragment = (MapFragment) activity.getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, and until then mMapView is null.
        mapFragment.getMapAsync(this);

        mNormalPref = new LayerPreference(activity, true);
        mBckgPref = new LayerPreference(activity, false);

        // Overlays are synced and cleared in this order: raster, KML, then web map.
        mOverlays = Arrays.asList(new RasterContainer(), new KmlContainer(), new WebMapContainer());
        mIsPaused = true;
    }

    /**
     * Sets a callback that is called when the map is touched.
     *
     * @param listener The callback that is called when the map is touched.
     */
    void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        // If the map is not ready yet, the listener is only stored, and onMapReady attaches it.
        mOnMapClickListener = listener;
        if (mapView() != null) {
            mapView().setOnMapClickListener(mOnMapClickListener);
            isCustomMapClicker = true;
        }
    }

    /**
     * Sets a callback that is called when a marker is clicked.
     *
     * @param listener The callback that is called when a marker is clicked.
     */
    void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
        if (mapView() != null) {
            mapView().setOnMarkerClickListener(mOnMarkerClickListener);
            isCustomMarkerClicker = true;
        }
    }

    /**
     * Feature syncing waits for the camera to settle, because it queries and redraws layers.
     */
    @Override
    public void onCameraIdle() {
        if (mMapView != null && mLayers != null && !mLayers.isEmpty()) {
            VisibleRegion region = mMapView.getProjection().getVisibleRegion();
            syncFeatures(region);
        }
        updateScaleView();
    }

    @Override
    public void onCameraMove() {
        updateScaleView();
    }

    private void updateScaleView() {
        if (mMapView != null && mScaleBar != null) {
            CameraPosition pos = mMapView.getCameraPosition();
            // Meters per pixel depend on both the zoom level and the latitude of the screen
            // center, so both are passed on.
            mScaleBar.update(pos.zoom, pos.target.latitude);
        }
    }

    private void setScaleBarMapType(int mapType) {
        // Satellite and hybrid imagery both use the satellite scale bar style; every other type
        // uses the normal style.
        if (mapType == GoogleMap.MAP_TYPE_HYBRID || mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            mScaleBar.setSatelliteMap();
        }
        else{
            mScaleBar.setNormalMap();
        }
    }

    private void setScaleBarUnits() {
        Context context = mContext.get();
        if (context == null || mMapView == null || mScaleBar == null) {
            return;
        }

        // "l_units" is stored as a string; 0 selects metric and any other number selects miles. A
        // non-numeric value makes parseInt throw NumberFormatException.
        int units = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context).
                        getString("l_units", "0"));

        // The scale bar is touched only when the preference differs from the last applied value.
        // mLinearUnits is null until onMapReady creates it, so nothing is applied before that.
        if (mLinearUnits != null && mLinearUnits.get() != units) {
            mScaleBar.setIsMiles(units != 0);
            mLinearUnits.set(units);
        }

    }

    private void setMapType(Context context) {
        if (context != null && mMapView != null) {
            // "map_type" holds a GoogleMap map type constant as a string, defaulting to
            // MAP_TYPE_NORMAL.
            int mapType = Integer.parseInt(PreferenceManager
                    .getDefaultSharedPreferences(context).
                            getString("map_type", Integer.toString(GoogleMap.MAP_TYPE_NORMAL)));

            mMapView.setMapType(mapType);
            setScaleBarMapType(mapType);
        }
        // Runs even when the map or context is missing, because setScaleBarUnits checks for those
        // itself.
        setScaleBarUnits();
    }

    void moveToLastKnownPos() {
        Context context = mContext.get();
        if (context == null) {
            return;
        }

        //TODO: Move to settings
        final String KEY_CAMERA_LATITUDE = "cameraLatitude";
        final String KEY_CAMERA_LONGITUDE = "cameraLongitude";
        final String KEY_CAMERA_ZOOM = "cameraZoom";

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // stop() saves coordinates as raw double bits in long preferences. A missing key yields 0
        // bits, which decodes to 0.0, so with no saved position the camera goes to latitude 0,
        // longitude 0 and zoom 0.
        double latitude = Double.longBitsToDouble(sharedPrefs.getLong(KEY_CAMERA_LATITUDE, 0));
        double longitude = Double.longBitsToDouble(sharedPrefs.getLong(KEY_CAMERA_LONGITUDE, 0));
        float zoom = sharedPrefs.getFloat(KEY_CAMERA_ZOOM, 0);

        CameraUpdate c = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        // Requires the map to be ready, because mapView() returns null before onMapReady.
        mapView().animateCamera(c);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMapView = googleMap;

        // Attaches listeners that were given before the map existed; the flags stop a second
        // attachment.
        if (mOnMarkerClickListener != null && !isCustomMarkerClicker){
            mapView().setOnMarkerClickListener(mOnMarkerClickListener);
            isCustomMarkerClicker = true;
        }

        if (mOnMapClickListener != null && !isCustomMapClicker) {
            mapView().setOnMapClickListener(mOnMapClickListener);
            isCustomMapClicker = true;
        }

        mMapView.setOnCameraIdleListener(this);
        mMapView.setOnCameraMoveListener(this);
        // The Maps API throws SecurityException here unless a location permission has been
        // granted.
        mMapView.setMyLocationEnabled(true);
        mMapView.getUiSettings().setCompassEnabled(true);
        mMapView.getUiSettings().setZoomControlsEnabled(true);

        Context context = mContext.get();

        // Created only here, so unit changes are not tracked before the map is ready.
        mLinearUnits = new LinearUnits(context);
        setMapType(context);
        setScaleBarUnits();
        updateScaleView();

        // mIsPaused is still true at this point, so syncFeatures returns at once. Only the
        // whole-layer drawing in addFeatures() and the overlay sync take effect, and spatial
        // layers wait for the first camera idle.
        syncView();

        mIsPaused = false;
    }

    /**
     * Returns null until onMapReady has run.
     */
    GoogleMap mapView() {
        return mMapView;
    }

    int getLayerIndex(GisData.GisLayer layer) {
        return getLayerIndex(layer.getName());
    }

    /**
     * Matches by name and returns the first match, or -1 if none matches; GisOgr.Layer instances
     * are never matched.
     */
    int getLayerIndex(String layerName) {
        for (int i = 0; i < mLayers.size(); ++i) {
            GisData.GisLayer layer = mLayers.get(i);
            if (!(layer instanceof GisOgr.Layer) && layerName.equals(layer.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike getLayerIndex, this matches layers of every type; it returns the first layer with
     * that name, or -1 if none has it.
     */
    private int getLayerViewIndex(GisData.GisLayer layer) {
        String layerName = layer.getName();
        for (int i = 0; i < mLayers.size(); ++i) {
            if (layerName.equals(mLayers.get(i).getName())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes a drawn shape from the map, recursing into lists from multi-part geometries; null
     * and other types are ignored.
     */
    private void deleteFeature(Object feature) {
        if (feature instanceof Polyline){
            Polyline polyline = (Polyline)feature;
            polyline.remove();
        }
        else if (feature instanceof Polygon){
            Polygon polygon = (Polygon)feature;
            polygon.remove();
        }
        else if (feature instanceof Marker){
            Marker marker = (Marker)feature;
            marker.remove();
        }
        else if (feature instanceof ArrayList){
            //noinspection unchecked
            ArrayList<Object> collection = (ArrayList<Object>)feature;
            for (Object f : collection){
                deleteFeature(f);
            }
        }
    }

    /**
     * Returns null when the layer is not in the view or the feature has not been drawn.
     */
    private Object getFeature(GisData.GisLayer layer, long id) {
        int index = getLayerViewIndex(layer);
        if (index != -1) {
            return mFeaturesView.get(index).get(id);
        }
        return null;
    }

    /**
     * Builds a style for a temporary line in the layer's color and line style. A layer not found
     * by getLayerIndex gets -1, which becomes z-index 0.
     */
    PolylineOptions createPolylineOptions(String layerName, int _vertType) {
        int layerId = getLayerIndex(layerName);
        PolylineOptions options = new PolylineOptions();
        options.geodesic(true);
        options.color(mLineColors[mNormalPref.getColor(layerName)]);
        int lineStyle;
        lineStyle = mNormalPref.getLineStyle(layerName);

        // A vertex type of 3 replaces the layer's own style with the medium solid line.
        if (_vertType == 3){
            lineStyle = LINE_STYLE_SOLID_MEDIUM;
        }
        options.width(mLineStyle[lineStyle].mWidth);
        options.pattern(mLineStyle[lineStyle].mPattern);

        // For example, the layer at index 2 gets z-index 3, the same value addFeatures uses for
        // its features.
        options.zIndex(layerId + 1); //Zero z-index is reserved for WebMap view
        return options;
    }

    /**
     * Returns a clickable two-point line that starts at the last vertex of the feature's drawn
     * polyline and ends at the given point. If the feature is not drawn as a single Polyline, for
     * instance a list for a multi-line, the line holds only the given point.
     */
    Polyline createActivePolyline(GisData.GisLayer layer, long id, int vertType, double latitude, double longitude) {
        PolylineOptions options = createPolylineOptions(layer.getName(), vertType);
        options.clickable(true);
        Object feature = getFeature(layer, id);

        if (feature instanceof Polyline) {
            Polyline polyline = (Polyline) feature;
            List<LatLng> points = polyline.getPoints();
            if (points != null && points.size() > 0) {
                options.add(points.get(points.size() - 1));
            }
        }
        options.add(new LatLng(latitude, longitude));
        return mMapView.addPolyline(options);
    }

    /**
     * Dispatches on the geometry type and returns a Marker, Polyline, Polygon or List of shapes,
     * or null for a missing geometry or any other type. zIndex is the layer index plus one, so the
     * Tag gets zIndex - 1 back.
     */
    Object addFeature(GisData.GisLayer.GisFeature feature, int zIndex,
                            BitmapDescriptor icon, int color, int lineStyle, int fillType, int contourColor) {
        GisData.GisLayer.GisFeature.GisGeometry geometry = feature.getGeometry();
        long featureId = feature.getId();
        if (geometry != null) {
            int geomType = geometry.getType();
            // 1 - point, 2 - line, 3 - polygon
            if (geomType == 1) {
                return addPoint(geometry, zIndex, featureId, icon);
            } else if (geomType == 2) {
                // With zero or one sub-geometries, the points are read straight from this geometry
                // as a single line.
                if (geometry.getGeometryCount() == 0 || geometry.getGeometryCount() == 1) {
                    return addPolyline(geometry, zIndex, featureId, color, lineStyle);
                }

                // Each non-null part becomes its own polyline tagged with the same feature id. The
                // list is stored as one entry, so deleteFeature removes every part together.
                List<Object> res = new ArrayList<>(geometry.getGeometryCount());
                for (int i = 0; i < geometry.getGeometryCount(); i++) {
                    GisData.GisLayer.GisFeature.GisGeometry multiline = geometry.getGeometry(i);
                    if (multiline != null) {
                        res.add(addPolyline(multiline, zIndex, featureId, color, lineStyle));
                    }
                }
                return res;
            } else if (geomType == 3) {
                if (geometry.getGeometryCount() == 0 || geometry.getGeometryCount() == 1) {
                    return addPolygon(geometry, zIndex, featureId, color, fillType, contourColor);
                }

                List<Object> res = new ArrayList<>(geometry.getGeometryCount());

                for (int i = 0; i < geometry.getGeometryCount(); i++) {
                    GisData.GisLayer.GisFeature.GisGeometry multipolygon = geometry.getGeometry(i);
                    if (multipolygon != null) {
                        // A part that has sub-geometries is drawn as one polygon per sub-geometry;
                        // a part without them is drawn from its own points.
                        if (multipolygon.getGeometryCount() > 0){
                            for (int j = 0; j < multipolygon.getGeometryCount(); ++j) {
                                GisData.GisLayer.GisFeature.GisGeometry polygon = multipolygon.getGeometry(j);
                                if (polygon != null) {
                                    res.add(addPolygon(polygon, zIndex, featureId, color, fillType, contourColor));
                                }
                            }
                        }
                        else{
                            res.add(addPolygon(multipolygon, zIndex, featureId, color, fillType, contourColor));
                        }
                    }
                }
                return res;
            }
        }
        return null;
    }

    /**
     * Draws one feature by id using the layer's current preferences. It does nothing when the map
     * is not ready or the layer is hidden, and unlike addFeatures it does not check the minimum
     * zoom.
     */
    public void addFeature(GisData.GisLayer layer, long featureId) {
        if (mMapView == null)
            return;
        String layerName = layer.getName();
        int layerViewIndex = getLayerViewIndex(layer);
        if (mPreferenceLinks == null || mPreferenceLinks.size() <= layerViewIndex){
            return;
        }

        LayerPreference pref = mPreferenceLinks.get(layerViewIndex);
        if (!pref.isVisible(layerName)) {
            return;
        }

        String markerIconname = pref.getMarkerIconName(layerName);
        BitmapDescriptor icon = mMarkers.getGMapBitmap(markerIconname, mContext.get());

        int lineStyle = pref.getLineStyle(layerName);
        int color = pref.getColor(layerName);
        int fillType = pref.getFillType(layerName);
        int contourColor = pref.getContourColor(layerName);

        GisData.GisLayer.GisFeature feature = layer.getFeature(featureId);

        if (mFeaturesView.size() > layerViewIndex) {
            Object f = addFeature(feature, layerViewIndex + 1, icon, color, lineStyle, fillType, contourColor);
            mFeaturesView.get(layerViewIndex).put(featureId, f);
        }
        // The feature is closed once drawn; addPolyline and addPolygon close each geometry they
        // read.
        if (feature != null) {
            feature.close();
        }
    }

    /**
     * Uses only the geometry's first point.
     */
    private Marker addPoint(GisData.GisLayer.GisFeature.GisGeometry geometry, int zIndex, long featureId, BitmapDescriptor icon) {
        GisData.GisLayer.GisFeature.GisPoint pt = geometry.getFirstPoint();
        Marker marker = mMapView.addMarker(new MarkerOptions()
                .position(new LatLng(pt.getLatitude(), pt.getLongitude()))
                .zIndex(zIndex)
                .icon(icon)
        );
        // zIndex - 1 gives back the layer's index in mLayers.
        marker.setTag(new Tag(zIndex - 1, featureId));

        return marker;
    }

    private Polyline addPolyline(GisData.GisLayer.GisFeature.GisGeometry geometry, int zIndex, long featureId, int color, int lineStyle) {
        PolylineOptions options = new PolylineOptions();
        options.geodesic(true);
        options.clickable(true);
        options.color(mLineColors[color]);
        options.width(mLineStyle[lineStyle].mWidth);
        options.pattern(mLineStyle[lineStyle].mPattern);
        options.zIndex(zIndex);
        // Reads vertices with the getFirstPoint and getNextPoint cursor until it returns null,
        // then closes the geometry.
        GisData.GisLayer.GisFeature.GisPoint pt = geometry.getFirstPoint();
        while (pt != null) {
            options.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
            pt = geometry.getNextPoint();
        }
        geometry.close();
        Polyline res = mMapView.addPolyline(options);
        res.setTag(new Tag(zIndex - 1, featureId));
        return res;
    }

    private Polygon addPolygon(GisData.GisLayer.GisFeature.GisGeometry geometry, int zIndex, long featureId, int color, int fillType, int contourColor) {
        PolygonOptions options = new PolygonOptions();
        options.geodesic(true);
        options.zIndex(zIndex);
        options.clickable(true);
        if (fillType == FILL_TYPE_TRANSPARENT) {
            options.fillColor(mColorsTransparent[color]);
        } else {
            options.fillColor(mLineColors[color]);
        }
        // The outline is always the 10 px medium width, whatever line style the layer has.
        options.strokeWidth(mLineStyle[LINE_STYLE_SOLID_MEDIUM].mWidth);
        options.strokeColor(mLineColors[contourColor]);
        GisData.GisLayer.GisFeature.GisPoint pt = geometry.getFirstPoint();
        while (pt != null) {
            options.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
            pt = geometry.getNextPoint();
        }
        geometry.close();
        Polygon res = mMapView.addPolygon(options);
        res.setTag(new Tag(zIndex - 1, featureId));
        return res;
    }

    /**
     * Removes the drawn shapes and map entries for every id not in donotDelete; a null list keeps
     * nothing. Removing through the iterator avoids ConcurrentModificationException, and
     * contains() makes each check a linear scan of the list.
     */
    private void deleteFeatures(Map<Long, Object> features, List<Long> donotDelete) {
        if (features != null) {
            Iterator<Map.Entry<Long, Object>> it = features.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Object> f = it.next();
                if (donotDelete != null && donotDelete.contains(f.getKey())) {
                    continue;
                }
                deleteFeature(f.getValue());
                it.remove();
            }
        }
    }

    /**
     * Walks the layer's feature cursor and draws each feature not yet in the map. It returns false
     * once more than 1000 ms have passed since the call began, leaving the rest for a retry. It
     * returns true when the walk finishes or when the layer is hidden or zoomed out; for example,
     * at zoom 12 with a minimum of 14 nothing is drawn and it returns true.
     */
    private boolean addFeatures(int layerIndex, LayerPreference pref, List<Long> keepFeatures) {
        final long FEATURES_TIMEOUT = 1000;
        long started = System.currentTimeMillis();

        GisData.GisLayer layer = mLayers.get(layerIndex);
        String layerName = layer.getName();

        boolean needAdd = pref.isVisible(layer.getName());
        // The minimum scale is compared directly with the camera's zoom level, so larger values
        // require zooming closer.
        needAdd = (needAdd && (mMapView.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName())));

        if (needAdd) {
            String markerIconname = pref.getMarkerIconName(layerName);
            BitmapDescriptor icon = mMarkers.getGMapBitmap(markerIconname, mContext.get());
            int color = pref.getColor(layerName);
            int fillType = pref.getFillType(layerName);
            int linetype = pref.getLineStyle(layerName);
            int contourColor = pref.getContourColor(layerName);
            Map<Long, Object> features = mFeaturesView.get(layerIndex);
            GisData.GisLayer.GisFeature feature = layer.getFirstFeature();
            long featureId;

            while (feature != null) {
                featureId = feature.getId();
                // Skipping features that are already drawn lets a retry after a timeout pass
                // quickly over the earlier part of the layer.
                if (!features.containsKey(featureId)) {
                    Object f = addFeature(feature, layerIndex + 1, icon, color, linetype, fillType, contourColor);
                    features.put(featureId, f);
                }

                // Every visited id is recorded, including ones already drawn, so deleteFeatures
                // keeps them.
                if (keepFeatures != null){
                    keepFeatures.add(feature.getId());
                }

                //time out
                if (System.currentTimeMillis() - started > FEATURES_TIMEOUT) {
                    return false;
                }
                feature = layer.getNextFeature();
            }
        }

        return true;
    }

    private boolean addFeatures(){
        if (mIsNonSpatialSynced) {
            return true;
        }

        boolean synced = true;

        for (int layerIndex = 0; layerIndex < mLayers.size(); ++layerIndex) {
            if (!mLayers.get(layerIndex).supportsSpatialIndex()) {
                // The || short-circuits, so after a layer runs out of time, addFeatures is not
                // called for any later layer in this pass.
                if (!synced || !addFeatures(layerIndex, mPreferenceLinks.get(layerIndex), null)) {
                    synced = false;
                } else {
                    synced = true;
                }
            }
        }

        // Stays false while a layer ran out of time or was skipped; the retry walks them again,
        // skipping features already drawn. Once all are drawn, only dataChanged resets it.
        mIsNonSpatialSynced = synced;
        if (!synced) {
            // Removing first keeps at most one retry pending.
            mSyncHandler.removeCallbacks(mSyncRunnable);
            mSyncHandler.postDelayed(mSyncRunnable, 500);
        }
        return synced;
    }

    /**
     * Makes every layer match the current zoom and visible region. Spatially indexed layers are
     * queried for the region and lose features outside it, while other layers are only drawn or
     * removed as a whole.
     */
    private void syncFeatures(VisibleRegion visibleRegion){
        boolean updated = true;
        if (mIsPaused) {
            return;
        }

        // visible is an alias of the shared buffer, and it is cleared after each spatial layer.
        mVisibleFeatures.clear();
        List<Long> visible = mVisibleFeatures;

        for (int layerIndex = 0; layerIndex < mLayers.size(); ++layerIndex) {
            GisData.GisLayer layer = mLayers.get(layerIndex);
            LayerPreference pref = mPreferenceLinks.get(layerIndex);

            Map<Long, Object> features = mFeaturesView.get(layerIndex);
            boolean addFeatures = pref.isVisible(layer.getName());
            addFeatures = (addFeatures && (mMapView.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName())));

            if (!layer.supportsSpatialIndex()) {
                // Drawn whole by addFeatures(), but the minimum scale still follows the zoom.
                if (!addFeatures) {
                    // Once mIsNonSpatialSynced is true, addFeatures() returns at once. So after
                    // zooming out below the minimum and back, this empty check is what redraws the
                    // layer.
                    deleteFeatures(features, null);
                } else if (features.isEmpty()) {
                    addFeatures(layerIndex, pref, null);
                }
                continue;
            }

            if (addFeatures) {
                // The spatial filter limits the cursor to the south-west to north-east box. A null
                // region leaves the previous filter in place.
                if (visibleRegion != null) {
                    LatLng leftBottom = visibleRegion.latLngBounds.southwest;
                    LatLng rightTop = visibleRegion.latLngBounds.northeast;

                    layer.setSpatialFilter(leftBottom.latitude, leftBottom.longitude, rightTop.latitude, rightTop.longitude);
                }

                if (layer.getFeatureCount() > 0) {
                    // After a timeout, updated stays false and later layers are not drawn in this
                    // pass. Their visible list is then empty, so the next deleteFeatures removes
                    // all their drawn features until the retry draws them again.
                    if (!updated || !addFeatures(layerIndex, pref, visible)) {
                        updated = false;
                    }
                }
                //delete only those features that are outside of the visible region
                deleteFeatures(features, visible);
                visible.clear();
            } else {
                // visible is empty here, so a hidden or zoomed-out layer loses all its drawn
                // features.
                deleteFeatures(features, visible);
            }
        }
        if (!updated){
            // A retry runs resyncFeatures after 500 ms.
            mSyncHandler.postDelayed(mSyncRunnable, 500);
        }
    }

    /**
     * Inserts each layer at position start, because layerIndex stays 0, so a source's layers end
     * up in reverse order: A, B, C become C, B, A, and C gets z-index 1. Background layers start
     * after the layers already loaded.
     */
    private void loadLayers(GisData data, boolean background) {
        if (data != null && data.isOpen()) {

            int layerCount = data.getLayerCount();
            int layerIndex = 0;

            int start = 0;

            if (background) {
                start = mLayers.size();
            }

            for (int i = layerIndex; i < layerCount; ++i) {
                GisData.GisLayer layer = data.getLayer(i);

                mLayers.add(layerIndex + start, layer);
                mPreferenceLinks.add(layerIndex + start, background ? mBckgPref : mNormalPref);
                // At least 5 slots, and the feature count is cast to int to size the map.
                int initialCapacity = Math.max((int)layer.getFeatureCount(), 5);
                mFeaturesView.add(layerIndex + start, new HashMap<Long, Object>(initialCapacity));
            }
        }
    }

    /**
     * Empties the three parallel lists, has each overlay container forget its overlays, then
     * removes every shape from the map. Clearing the containers first means the next sync adds
     * their overlays again.
     */
    protected void clearView() {
        //TODO Finish
        //TODO Clean other layers
        //TODO Clean background layers

        mLayers.clear();

        mPreferenceLinks.clear();
        mFeaturesView.clear();

        if (mMapView != null) {

            if (mOverlays.size() > 0) {
                for (Container overlay : mOverlays) {
                    overlay.clear(mMapView);
                }
            }
            mMapView.clear();
        }
    }

    /**
     * Order: spatial layers for the visible region, then whole non-spatial layers, then the
     * background overlays once background data exists.
     */
    private void syncView(){
        if (mMapView != null) {
            syncFeatures(mMapView.getProjection().getVisibleRegion());

            addFeatures();

            Context context = mContext.get();

            if (context != null && mBackgroundData != null) {
                for (Container overlay : mOverlays) {
                    overlay.sync(mContext.get(), mBackgroundData, mMapView);
                }
            }
        }
    }

    /**
     * Run by the handler retry and by resume; non-spatial drawing is skipped while paused.
     */
    private void resyncFeatures(){
        if (mMapView != null && mLayers != null && !mLayers.isEmpty()) {
            VisibleRegion region = mMapView.getProjection().getVisibleRegion();
            syncFeatures(region);
            if (!mIsPaused) {
                addFeatures();
            }
        }
    }

    /**
     * Centers the map at the point with given coordinates if the given point not in the screen rect.
     * @param lat Latitude
     * @param lng Longitude
     */
    void moveCamera(double lat, double lng) {
        if (mMapView == null) {
            return;
        }
        CameraPosition pos = mMapView.getCameraPosition();
        Point myCurrentPos = mMapView.getProjection().toScreenLocation(pos.target);
        Point newPos = mMapView.getProjection().toScreenLocation(new LatLng(lat, lng));
        int deltaX = myCurrentPos.x - newPos.x;
        int deltaY = myCurrentPos.y - newPos.y;
        int sqrDistPxls = deltaX * deltaX + deltaY * deltaY;

        // since GoogleMaps can(could) do weird things
        // with the number (overflow it, I guess?),
        // sometimes the number been very high,
        // therefore, sqrDistPxls becomes negative,
        // or make sure maps isn't acting funny
        if ((sqrDistPxls < 0) || (sqrDistPxls > 1024)) {
            /*Using new CameraPosition() instead of CameraPosition.fromLatLngZoom()
            * since we need to maintain the camera's current zoom level, tilt and bearing.
            */
            CameraPosition.Builder positionBuilder =
                    new CameraPosition.Builder().target(new LatLng(lat, lng))
                            .zoom(pos.zoom)
                            .tilt(pos.tilt)
                            .bearing(pos.bearing);
            mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(positionBuilder.build()));
        }
    }

    /**
     * Finds the layer by identity, not by name, then removes the drawn shape and its entry. An id
     * that was never drawn gives null, which deleteFeature ignores.
     */
    public void deleteFeature(GisData.GisLayer layer, long id) {

        for (int i = 0; i < mLayers.size(); ++i) {
            GisData.GisLayer sender = mLayers.get(i);
            if (layer == sender) {
                Map<Long, Object> view = mFeaturesView.get(i);
                Object f = view.get(id);
                deleteFeature(f);
                view.remove(id);
                break;
            }
        }
    }

    /**
     * Rebuilds the whole view: it clears the map, loads the main layers first, replaces the
     * background data after closing the old one, appends the background layers after the main
     * ones, and then syncs.
     */
    void dataChanged(GisData gisData) {
        clearView();

        if (gisData != null) {
            loadLayers(gisData, false);
            mIsNonSpatialSynced = false;
        }

        if (mBackgroundData != null && mBackgroundData.getData() != null) {
            mBackgroundData.getData().close();
        }
        mBackgroundData = new BackgroundData(mContext);

        if (mBackgroundData.getData() != null) {
            loadLayers(mBackgroundData.getData(), true);
        }

        syncView();
    }

    /**
     * Re-reads the map type and units, since the preferences may have changed while paused, then
     * unpauses and redraws.
     */
    void resume() {
        setMapType(mContext.get());
        mIsPaused = false;
        resyncFeatures();
    }

    /**
     * Only sets the flag. A retry that is already pending still runs, but syncFeatures returns
     * early and resyncFeatures skips addFeatures.
     */
    void pause(){
        mIsPaused = true;
    }

    /**
     * Saves the camera target as raw double bits so moveToLastKnownPos restores the exact values;
     * apply() writes the preferences asynchronously.
     */
    void stop() {
        Context context = mContext.get();
        if (context == null || mMapView == null) {
            return;
        }

        final String KEY_CAMERA_LATITUDE = "cameraLatitude";
        final String KEY_CAMERA_LONGITUDE = "cameraLongitude";
        final String KEY_CAMERA_ZOOM = "cameraZoom";
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        CameraPosition cp = mMapView.getCameraPosition();
        editor.putLong(KEY_CAMERA_LATITUDE, Double.doubleToRawLongBits(cp.target.latitude));
        editor.putLong(KEY_CAMERA_LONGITUDE, Double.doubleToRawLongBits(cp.target.longitude));
        editor.putFloat(KEY_CAMERA_ZOOM, cp.zoom);
        editor.apply();

    }

    /**
     * Clears the overlays even when the map is null, because clearView clears them only when a map
     * exists. With mBackgroundData null, syncView skips the overlays until dataChanged runs.
     */
    void close() {
        for (Container overlay : mOverlays) {
            overlay.clear(mMapView);
        }
        clearView();

        if (mBackgroundData != null && mBackgroundData.getData() != null) {
            mBackgroundData.getData().close();
        }

        mBackgroundData = null;
    }


    /**
     * Keeps loaded KML layers keyed by absolute file path. Click and info window listeners are
     * only stored, and each sync applies them to the map.
     */
    class KmlContainer extends Container {
        private HashMap<String, KmlLayer> mLayers;

        private GoogleMap.InfoWindowAdapter mInfoWindowAdapter;
        private GoogleMap.OnMapClickListener mMapClickListener;
        private GoogleMap.OnMarkerClickListener mMarkerClickListener;
        private GoogleMap.OnPolylineClickListener mPolylineClickListener;
        private GoogleMap.OnPolygonClickListener mPolygonClickListener;

        KmlContainer() {
            mLayers = new HashMap<>();
        }

        /**
         * The setter only stores the adapter; the next sync applies it to the map.
         */
        void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            mInfoWindowAdapter = adapter;
            //TODO Add setter for all layers
        }

        /**
         * The setter only stores the listener; the next sync applies it to the map.
         */
        void setMapClickListener(GoogleMap.OnMapClickListener listener) {
            mMapClickListener = listener;
            //TODO Add setter for all layers
        }

        /**
         * The setter only stores the listener; the next sync applies it to the map.
         */
        void setMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            mMarkerClickListener = listener;
            //TODO Add setter for all layers
        }

        /**
         * The setter only stores the listener; the next sync applies it to the map.
         */
        void setPolylineClickListener(GoogleMap.OnPolylineClickListener listener) {
            mPolylineClickListener = listener;
            //TODO Add setter for all layers
        }

        /**
         * The setter only stores the listener; the next sync applies it to the map.
         */
        void setOnPolygonClickListener(GoogleMap.OnPolygonClickListener listener) {
            mPolygonClickListener = listener;
            //TODO Add setter for all layers
        }

        /**
         * Parses the file and adds the layer to the map; try-with-resources closes the stream, and
         * parse or read errors reach the caller.
         */
        private KmlLayer loadLayer(String fileName, Context context, GoogleMap map)
                throws IOException, XmlPullParserException {
            KmlLayer layer;
            try (InputStream in = new FileInputStream(fileName)) {
                layer = new KmlLayer(map, in, context);
                layer.addLayerToMap();
            }
            return layer;
        }

        /**
         * No KML files removes every loaded layer. A file that fails to load is logged and left
         * out of mLayers, so the next sync tries it again.
         */
        @Override
        void sync(Context context, BackgroundData bckgData, GoogleMap map) {
            File[] kmls = bckgData.getKmls();

            if (kmls == null || kmls.length == 0) {
                clear(map);
                return;
            }

            KmlLayer layer;

            for (File kml: kmls) {
                // keySet is a live view of mLayers, so it also reflects layers added earlier in
                // this loop.
                Set<String> ids = mLayers.keySet();
                String id = kml.getAbsolutePath();
                if (!ids.contains(id)) {
                    if (mBckgPref.isVisible(id)) {
                        try {
                            layer = loadLayer(id, context, map);
                            mLayers.put(id, layer);
                        } catch (IOException | XmlPullParserException ex) {
                            Log.d(TAG, ex.toString());
                        }
                    }
                }
            }

            List<String> paths = new ArrayList<>();
            for (File kml: kmls) {
                paths.add(kml.getAbsolutePath());
            }

            // Removes layers whose file is no longer listed or whose preference is now hidden.
            Iterator<HashMap.Entry<String, KmlLayer>> it = mLayers.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<String, KmlLayer> pair = it.next();
                String id = pair.getKey();
                if (!(paths.contains(id) && mBckgPref.isVisible(id))) {
                    layer = pair.getValue();
                    layer.removeLayerFromMap();
                    it.remove();
                }
            }

            // These calls replace the map's single listener of each kind, including any set
            // through the adapter's own setters.
            if (mInfoWindowAdapter != null) {
                map.setInfoWindowAdapter(mInfoWindowAdapter);
            }

            if (mMapClickListener != null) {
                map.setOnMapClickListener(mMapClickListener);
            }

            if (mMarkerClickListener != null) {
                map.setOnMarkerClickListener(mMarkerClickListener);
            }

            if (mPolylineClickListener != null) {
                map.setOnPolylineClickListener(mPolylineClickListener);
            }

            if (mPolygonClickListener != null) {
                map.setOnPolygonClickListener(mPolygonClickListener);
            }
        }

        /**
         * The map argument is not needed; each KmlLayer removes itself.
         */
        @Override
        void clear(GoogleMap map) {
            for (HashMap.Entry<String, KmlLayer> pair: mLayers.entrySet()) {
                KmlLayer layer = pair.getValue();
                layer.removeLayerFromMap();
            }
            mLayers.clear();
        }
    }

    /**
     * The contract each overlay kind follows: sync makes the map match the background data, and
     * clear removes everything the container added.
     */
    abstract static class Container {
        abstract void sync(Context context, BackgroundData bckgData, GoogleMap map);
        abstract void clear(GoogleMap map);
    }

    /**
     * Keeps raster tile overlays keyed by file name, drawn through GDALProvider.
     */
    private class RasterContainer extends Container {
        private HashMap<String, TileOverlay> mLayers;

        RasterContainer() {
            mLayers = new HashMap<>();
        }

        @Override
        void sync(Context context, BackgroundData data, GoogleMap map) {
            /*
             * This method updates displayed raster layers. Layers which already displayed are not
             * affected. Only new, not shown layers added via GDALProvider class or hidden ones that
             * now are visible. Show|hide layers' state depends on whether it marks as visible via
             * LayerPreference class.
             */
            try {
                String[] filenames = data.getRasterLayers();

                /*
                 * If there are no active raster but on the screen. Remove all that leftover raster
                 * layers.
                 */
                if (filenames == null || filenames.length == 0) {
                    clear(map);
                    return;
                }

                // The display metrics go to each GDALProvider.
                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                TileOverlayOptions options;
                GDALProvider provider;
                TileOverlay overlay;

                Set<String> layers = mLayers.keySet();
                for (String filename : filenames) {
                    // Add only new layers and if preference link says it's visible.
                    if (!layers.contains(filename)) {
                        if (mBckgPref.isVisible(filename)) {
                            provider = new GDALProvider(filename, dm);
                            options = new TileOverlayOptions().tileProvider(provider);
                            overlay = map.addTileOverlay(options);
                            mLayers.put(filename, overlay);
                        }
                    }
                }

                // Removes overlays whose file is gone from the list or whose preference is now
                // hidden.
                List<String> filenamesList = Arrays.asList(filenames);
                Iterator<Map.Entry<String, TileOverlay>> it = mLayers.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, TileOverlay> pair = it.next();
                    String name = pair.getKey();
                    if (!(filenamesList.contains(name) && mBckgPref.isVisible(name))) {
                        overlay = pair.getValue();
                        overlay.remove();
                        it.remove();
                    }
                }
            } catch (RuntimeException ex) {
                // Any runtime exception ends this sync pass and is only logged; overlays added
                // before it stay on the map.
                Log.d(TAG, ex.toString());
            }
        }

        @Override
        void clear(GoogleMap map) {
            for (HashMap.Entry<String, TileOverlay> pair: mLayers.entrySet()) {
                TileOverlay overlay = pair.getValue();
                overlay.remove();
            }
            mLayers.clear();
        }
    }

    /**
     * Keeps web map tile overlays keyed by query name. Visibility comes from each query itself,
     * not from a layer preference, so this class needs no adapter state.
     */
    private static  class WebMapContainer extends Container {
        HashMap<String, TileOverlay> mProviders;

        WebMapContainer() {
            mProviders = new HashMap<>();
        }

        /**
         * Adds an overlay for each visible query whose name has none yet, using the query's
         * transparency.
         */
        private void addMissed(List<WMSQuery> queries, GoogleMap map) {
            for (WMSQuery query : queries) {
                if (!mProviders.containsKey(query.name()) && query.visible()) {
                    WMSTileProvider provider = new WMSTileProvider(query);
                    TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions()
                            .tileProvider(provider)
                            .transparency(query.transparency())
                    );
                    mProviders.put(query.name(), overlay);
                }
            }
        }

        /**
         * Removes an entry when no query has its name or when its query is not visible. The first
         * query with a matching name decides.
         */
        private void removeHidden(List<WMSQuery> queries) {
            Iterator<HashMap.Entry<String, TileOverlay>> it = mProviders.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<String, TileOverlay> pair = it.next();
                boolean hide = true;

                for (WMSQuery query : queries) {
                    if (query.name().equals(pair.getKey())) {
                        hide = !query.visible();
                        break;
                    }
                }

                if (hide) {
                    pair.getValue().remove();
                    it.remove();
                }
            }
        }

        @Override
        void sync(Context context, BackgroundData bckgData, GoogleMap map) {
            // Null or empty queries remove every web map overlay.
            List<WMSQuery> queries = bckgData.webmap().queries();
            if (queries == null || queries.isEmpty()) {
                clear(map);
                return;
            }

            // A hidden query is never added here, and a visible query that was just added survives
            // removeHidden.
            addMissed(queries, map);

            removeHidden(queries);
        }

        @Override
        void clear(GoogleMap map) {
            for (HashMap.Entry<String, TileOverlay> pair: mProviders.entrySet()) {
                // Entries can hold null, so each value is checked before remove().
                if (pair.getValue() != null) {
                    pair.getValue().remove();
                }
            }
            mProviders.clear();
        }
    }
}
