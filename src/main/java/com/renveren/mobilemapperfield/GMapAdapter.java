/*
 * Turns the layers of opened data sets into shapes on an asynchronously created GoogleMap: markers
 * for points, polylines for lines and polygons for areas, plus raster tile overlays and KML files
 * from a background map. Three parallel lists, mLayers, mPreferenceLinks and mFeaturesView, share
 * one index per layer. Polygon layers are kept at the front of these lists, and each shape's
 * z-index is its index plus one. Layers with a spatial index are redrawn for the visible region
 * each time the camera stops. Other layers are loaded once, in passes capped at about a second and
 * retried through a Handler. Clicks on shapes go through a Tag on each shape to a hidden hit
 * marker whose info window lists the feature's attributes, and the editing methods keep a separate
 * transient line per feature.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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
import com.renveren.mobilemapperfield.GisData.GisLayer;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisGeometry;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisPoint;
import com.renveren.mobilemapperfield.Tiles.GDALProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered as the map's camera, click, my-location and info-window listener in onMapReady, so
 * all map callbacks land on this one object.
 */
public class GMapAdapter implements GoogleMap.OnCameraIdleListener, GoogleMap.OnPolylineClickListener,
		GoogleMap.OnPolygonClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
		GoogleMap.InfoWindowAdapter, OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnCameraMoveListener {

	/**
	 * Held weakly so the adapter does not keep the activity alive; every use checks get() for
	 * null.
	 */
	WeakReference<Context> mContext;

	/**
	 * Indexes into mLineStyle; LINE_STYLE_SOLID_MEDIUM is also the fixed stroke width used for
	 * every polygon outline.
	 */
	private static final int LINE_STYLE_SOLID_MEDIUM = 1;
	private static final int LINE_STYLE_SOLID_THICK = 2;
	private static final int LINE_STYLE_DASH_THIN = 3;
	private static final int FILL_TYPE_TRANSPARENT = 1;

	/**
	 * Palette indexed by the color numbers that LayerPreference returns; used for line,
	 * marker-independent stroke and opaque fill colors.
	 */
	private static int[] mLineColors = {Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA,
			Color.argb(0xFF, 0xFF, 0x80, 0x00), Color.RED, Color.YELLOW};
	/**
	 * Same indexes as mLineColors, but used for polygon fills only when the layer's fill type is
	 * FILL_TYPE_TRANSPARENT.
	 */
	private static int[] mColorsTransparent = { 0xFF, 0xFFFF, 0xFF00, 0xFF00FF, Color.argb(0x00, 0xFF, 0x80, 0x00), 0xFF0000, 0xFFFF00};

	/**
	 * Preferences for the main data set's layers; mBckgPref covers background layers, rasters and
	 * KML files.
	 */
	private LayerPreference mNormalPref;
	private LayerPreference mBckgPref;
	private GoogleMap mMap;

	/**
	 * Custom location source for the map's my-location layer: the map hands over a listener in
	 * activate and drops it in deactivate, and onNewLocation forwards fixes only while a listener
	 * is held.
	 */
	private class PosSource implements LocationSource {
		LocationSource.OnLocationChangedListener mListener;
		@Override
		public void activate(OnLocationChangedListener listener) {
			mListener = listener;
		}
		@Override
		public void deactivate() {
			mListener = null;
		}

		public void onNewLocation(Location newLoc) {
			if (mListener != null)
				mListener.onLocationChanged(newLoc);
		}
	}
	/**
	 * Set as the map's location source in onMapReady and again in resume after close has detached
	 * it.
	 */
	private PosSource mPosSource = new PosSource();
	/**
	 * Tells resume whether mPosSource is currently attached; close resets it to false so the next
	 * resume reattaches the source.
	 */
	private boolean mIsCustomPos = false;
	/**
	 * Single hidden marker reused to show info windows for clicked features and map positions;
	 * removed on pause, clearView and feature deletion.
	 */
	private Marker mHitMarker;

	/**
	 * Supplies the marker bitmaps named by each layer's icon preference.
	 */
	private PointMarkers mMarkers;

	// To impove line drawing performance, we keep track in the following list
	// of current location features.
	// Each vertex is added as a new line is generated. To avoid regenerating
	// the whole line,
	// we need to keep track of the line once created.
	// The key combines the layer number and the feature ID.
	private HashMap<Long, Polyline> mCurrentLineMap = new HashMap<>();
	/**
	 * Geometry type of the last transient line started in updateActiveFeature.
	 */
	private int mCurrentFeatureGeometry = -1;

	/**
	 * Drawable layers ordered with polygon layers first; the position in this list is the layer
	 * index stored in each shape's Tag.
	 */
	private List<GisLayer> mLayers = new ArrayList<>();
	/**
	 * Preferences object for the layer at the same index in mLayers, either mNormalPref or
	 * mBckgPref.
	 */
	private List<LayerPreference> mPreferenceLinks = new ArrayList<>();
	/**
	 * One map per layer from feature ID to the drawn shape: a Marker, Polyline, Polygon, a list of
	 * these for multi-part features, or null when nothing could be drawn.
	 */
	private List<Map<Long, Object>> mFeaturesView = new ArrayList<>();
	/**
	 * Raster tile overlays keyed by the layer name from the background map.
	 */
	private HashMap<String, TileOverlay> mOverlays = new HashMap<>();
	/**
	 * KML layers keyed by the file's absolute path.
	 */
	private HashMap<String, KmlLayer> mKmls = new HashMap<>();
	/**
	 * Number of polygon layers at the front of mLayers, which is also the insert position for the
	 * next polygon layer.
	 */
	private int mLastPolygon = 0;
	private boolean mIsNonSpatialSynced = false;
	private boolean mIsSpatialSynced = false;

	private static final String TAG = "GMapAdapter";

	/**
	 * While true, syncFeatures does nothing; the adapter starts paused and resume clears the flag.
	 */
	private boolean mIsPaused;

	private WeakReference<MapActivity> mHost;
	private MapScaleBar mScaleBar;
	private LinearUnits mLinearUnits;

	/**
	 * Width in pixels and dash pattern of one line style; a null pattern draws a solid line.
	 */
	final static private class LineStyle {
		int mWidth;
		List<PatternItem> mPattern;

		LineStyle(int width, List<PatternItem> pattern) {
			mWidth = width;
			mPattern = pattern;
		}
	}

	private final int LINE_STYLE_SOLID_THIN = 0;
	/**
	 * Indexed by style number 0 to 3: thin, medium and thick solid lines at widths 5, 10 and 15,
	 * and a thin line of 15-pixel dashes with 8-pixel gaps.
	 */
	private LineStyle[] mLineStyle = {
			new LineStyle(5, null),
			new LineStyle(10, null),
			new LineStyle(15, null),
			new LineStyle(5, Arrays.asList(new Dash(15), new Gap(8)))
	};

	/**
	 * The map arrives later through onMapReady, so every method that draws checks mMap or runs
	 * only after that callback.
	 */
	public GMapAdapter(MapActivity host) {
		mContext = new WeakReference<Context>(host);
		mHost = new WeakReference<>(host);

		mMarkers = new PointMarkers(host);

		// Get the MapFragment and request notification
		// when the map is ready to be used.
		MapFragment mapFragment = (MapFragment) host.getFragmentManager().findFragmentById(R.id.map);
		// Triggers onMapReady once the map is usable; until then mMap stays null.
		mapFragment.getMapAsync(this);

		mNormalPref = new LayerPreference(host, true);
		mBckgPref = new LayerPreference(host, false);

		// this view detects the location touched by the user and sets
		// the follow flag to false
		host.findViewById(R.id.map_touch_detector).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mMap != null)
					mLastHitPos = mMap.getProjection().fromScreenLocation(new Point((int)event.getX(), (int)event.getY()));
				MapActivity host = mHost.get();
				if (host != null)
					host.followPosition(false);
				return false;
			}
		});

		mIsPaused = true;
	}

	/**
	 * Feeds the fix to the map's my-location layer; enabling the layer when it is off makes the
	 * map activate mPosSource so later fixes reach it.
	 */
	public void onNewPos(Location loc) {
		mPosSource.onNewLocation(loc);
		if (mMap != null)  {
			if (!mMap.isMyLocationEnabled())
				mMap.setMyLocationEnabled(true);
		}
	}
	/**
	 * Turning the layer off makes the map call deactivate, so fixes stop being forwarded until
	 * onNewPos turns it on again.
	 */
	public void onPosLost() {
		if (mMap != null)
			mMap.setMyLocationEnabled(false);
	}

	/**
	 * Attached to every shape and to the hit marker: mLayerId is the index in mLayers, or -1 for a
	 * plain map position, and mFeatureId is the feature's ID, or -1.
	 */
	private static class Tag {
		private Tag(long layer_id, long feature_id) {
			mLayerId = layer_id;
			mFeatureId = feature_id;
		}

		private long mLayerId;
		private long mFeatureId;
	}

	/**
	 * Removes one drawn shape from the map, recursing into the lists built for multi-part
	 * features; a null value matches no branch and is skipped.
	 */
	private void deleteFeature(Object feature) {
		if (feature instanceof Polyline) {
			((Polyline)feature).remove();
		}
		else if (feature instanceof Polygon) {
			((Polygon)feature).remove();
		}
		else if (feature instanceof Marker) {
			((Marker) feature).remove();
		}
		else if (feature instanceof ArrayList) {
			Iterator<Object> it = ((ArrayList<Object>)feature).iterator();
			while (it.hasNext()) {
				deleteFeature(it.next());
			}
		}
	}

	/**
	 * Draws one feature and returns what mFeaturesView stores for it. Points give a Marker, single
	 * lines a Polyline, single polygons a Polygon, and multi-part geometries a list of these. An
	 * unknown type or a missing geometry returns null.
	 */
	private Object addFeature(GisLayer.GisFeature feature, int layer_number, BitmapDescriptor icon,
							int line_color,
							int line_style,
							int fill_type,
							int contour_color) {
		// Search for the point information in the feature
		GisFeature.GisGeometry geom = feature.getGeometry();
		long feature_id = feature.getId();
		if (geom == null)
			return null;

		switch (geom.getType()) {
			case 1 : // point
				return addPoint(geom, layer_number, feature_id, icon);

			case 2 : // line
				// With zero or one sub-geometry, the feature's own geometry holds the points and
				// is drawn directly.
				if ((geom.getGeometryCount() == 0) || (geom.getGeometryCount() == 1))
					return addPolyline(geom, layer_number, feature_id, line_color, line_style);

				List<Object> lines = new ArrayList<>(geom.getGeometryCount());

				// One polyline per non-null part; null parts are skipped, so the list can be
				// shorter than the part count.
				for (int ng = 0; ng < geom.getGeometryCount(); ng++) {
					GisGeometry nested = geom.getGeometry(ng);
					if (nested != null) {
						Polyline line = addPolyline(nested, layer_number, feature_id, line_color, line_style);
						lines.add(line);
					}
				}
				return lines;

			case 3 : // polygon
				// Same rule as for lines: a geometry without several parts is read as one ring.
				if ((geom.getGeometryCount() == 0) || (geom.getGeometryCount() == 1))
					return addPolygon(geom, layer_number, feature_id, line_color, fill_type, contour_color);

				List<Object> polygons = new ArrayList<>(geom.getGeometryCount());
				for (int n = 0; n < geom.getGeometryCount(); n++) {
					GisGeometry nested = geom.getGeometry(n);
					if (nested != null) {
						// A part that itself has sub-geometries is expanded one more level. Each
						// of them, and each plain part, becomes its own Polygon in the list.
						if (nested.getGeometryCount() > 0) {
							for (int ng=0; ng<nested.getGeometryCount(); ng++) {
								GisGeometry subgeom = nested.getGeometry(ng);
								if (subgeom != null) {
									polygons.add(addPolygon(subgeom, layer_number, feature_id, line_color, fill_type, contour_color));
								}
							}
						} else
							polygons.add(addPolygon(nested, layer_number, feature_id, line_color, fill_type, contour_color));
					}
				}
				return polygons;
			default: return null;
		}

	}

	/**
	 * The marker sits at the geometry's first point and uses the layer's icon bitmap.
	 */
	private Marker addPoint (GisGeometry geom, int layer_number, long feature_id, BitmapDescriptor icon) {
		GisPoint pt = geom.getFirstPoint();
		Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(pt.getLatitude(),
				pt.getLongitude())).icon(icon));
		// layer_number arrives as the list index plus one, so subtracting one stores the index
		// itself in the Tag.
		marker.setTag(new Tag(layer_number - 1, feature_id));
		return marker;
	}

	private Polyline addPolyline(GisGeometry geom, int layer_number, long feature_id, int line_color, int line_style) {
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.geodesic(true);
		polylineOptions.clickable(true);

		// line_color and line_style index the palette and style tables directly, so they must lie
		// within 0 to 6 and 0 to 3.
		polylineOptions.color(mLineColors[line_color]);
		polylineOptions.width(mLineStyle[line_style].mWidth);
		polylineOptions.pattern(mLineStyle[line_style].mPattern);
		// The z-index is the list index plus one, so polygon layers at the front of mLayers draw
		// beneath line and point layers.
		polylineOptions.zIndex(layer_number);

		// Reads the geometry as a cursor: getFirstPoint, then getNextPoint until null; close is
		// called once the points are copied.
		GisPoint pt = geom.getFirstPoint();
		while (pt != null) {
			polylineOptions.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
			pt = geom.getNextPoint();
		}
		geom.close();
		Polyline polyline = mMap.addPolyline(polylineOptions);
		polyline.setTag(new Tag(layer_number - 1, feature_id));
		return polyline;
	}

	/**
	 * Fill color comes from line_color, either from the transparent table or the opaque one
	 * depending on fill_type, while the outline uses contour_color at the medium width whatever
	 * the layer's line style is.
	 */
	private Polygon addPolygon(GisGeometry geom, int layer_number, long feature_id, int line_color, int fill_type, int contour_color) {
		PolygonOptions polygonOptions = new PolygonOptions();
		polygonOptions.geodesic(true);
		polygonOptions.zIndex(layer_number);
		polygonOptions.clickable(true);

		if (fill_type == FILL_TYPE_TRANSPARENT)
			polygonOptions.fillColor(mColorsTransparent[line_color]);
		else
			polygonOptions.fillColor(mLineColors[line_color]);
		polygonOptions.strokeWidth(mLineStyle[LINE_STYLE_SOLID_MEDIUM].mWidth);

		polygonOptions.strokeColor(mLineColors[contour_color]);

		GisPoint pt = geom.getFirstPoint();
		while (pt != null) {
			LatLng p = new LatLng(pt.getLatitude(), pt.getLongitude());
			polygonOptions.add(p);
			pt = geom.getNextPoint();
		}
		geom.close();
		Polygon gon = mMap.addPolygon(polygonOptions);
		gon.setTag(new Tag(layer_number - 1, feature_id));
		return gon;
	}

	/**
	 * Removes from the map and from the given map every shape whose feature ID is not in keepList;
	 * a null keepList removes them all. Removal goes through the iterator so the map can shrink
	 * while it is walked.
	 */
	private void deleteFeatures(Map<Long, Object> features, List<Long> keepList) {
		if (features != null) {
			Iterator<Map.Entry<Long,Object>> it = features.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, Object> pair = it.next();
				if ((keepList == null) || !keepList.contains(pair.getKey())) {
					Object feature = pair.getValue();
					deleteFeature(feature);
					it.remove();
				}
			}
		}
	}

	/**
	 * Draws the features of layer n that are not yet in mFeaturesView, adding every ID it passes
	 * to keeplist when one is given. It returns false if more than a second has gone by, leaving
	 * the rest for a later pass, and true when the layer is done or has nothing to show.
	 */
	private boolean addFeatures(int n, LayerPreference pref, List<Long> keeplist) {
		long millisBefore = System.currentTimeMillis();
		GisLayer layer = mLayers.get(n);
		String layer_name = layer.getName();
		boolean isVisible = pref.isVisible(layer.getName());
		// The layer counts as visible only when the camera zoom is at least its minimum zoom
		// preference, for example a layer with minimum 14 is hidden at zoom 13.5.
		boolean isVisibleScale = (mMap.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName()));
		if (!isVisible || !isVisibleScale) {
			return true;
		}
		String icon = pref.getMarkerIconName(layer_name);
		BitmapDescriptor bitmap = mMarkers.getGMapBitmap(icon, mContext.get());

		int line_color = pref.getColor(layer_name);
		int fill_type = pref.getFillType(layer_name);
		int line_style = pref.getLineStyle(layer_name);
		int contour_color = pref.getContourColor(layer_name);

		// Features already drawn are not redrawn but are still added to the keep list, so
		// syncFeatures leaves them on the map.
		Map<Long, Object> features = mFeaturesView.get(n);
		GisFeature feature = layer.getFirstFeature();
		while (feature != null) {
			if (!features.containsKey(feature.getId())) {
				Object lines = addFeature(feature, n + 1, bitmap, line_color, line_style, fill_type, contour_color);
				features.put(feature.getId(), lines);
			}
			if (keeplist != null)
				keeplist.add(feature.getId());
			// stop after one second; the rest is added on a later pass
			if ((System.currentTimeMillis() - millisBefore) > 1000) {
				return false;
			}
			feature = layer.getNextFeature();
		}
		return true;
	}

	/**
	 * Loads every layer without a spatial index in full, ignoring the camera region. It returns
	 * true once all such layers are done.
	 */
	private boolean addFeatures () {
		// Layers without a spatial index are loaded once per data set; dataChanged clears this
		// flag.
		if (mIsNonSpatialSynced)
			return true;
		boolean finished = true;
		// finished is combined with && first, so once one layer runs out of time the later
		// non-spatial layers are not started in this pass.
		for (int n = 0; n < mLayers.size(); ++n) {
			GisLayer layer = mLayers.get(n);
			if (!layer.supportsSpatialIndex())
				finished = finished && addFeatures(n, mPreferenceLinks.get(n), null);
		}
		mIsNonSpatialSynced = finished;
		if (!finished) { // not completed. Continue later
			// Removing any pending run first keeps a single retry queued, which calls
			// resyncFeatures after 500 ms.
			mSyncHandler.removeCallbacks(mSyncRunnable);
			mSyncHandler.postDelayed(mSyncRunnable, 500);
		}
		return finished;
	}

	// ***************************************************************************************************************
	private ArrayList<Long> mVisibleFeatures = new ArrayList<>(1024);
	/**
	 * For each layer with a spatial index, it limits the layer to the visible region, draws the
	 * features found there and removes shapes of features now outside it. Hidden layers lose all
	 * their shapes.
	 */
	private void syncFeatures(VisibleRegion region) {
		if (mIsPaused) // features are not synced while the view is paused
            return;

		// mVisibleFeatures is reused as the keep list and is empty at the start of each layer, so
		// the else branch below removes every shape of a hidden layer.
		mVisibleFeatures.clear();
		ArrayList<Long> all_features = mVisibleFeatures;
		boolean finished = true;
		for (int n = 0; n < mLayers.size(); ++n) {
			GisLayer layer = mLayers.get(n);
			LayerPreference pref = mPreferenceLinks.get(n);

			if (layer.supportsSpatialIndex()) {
				Map<Long, Object> features = mFeaturesView.get(n);
				boolean isVisible = pref.isVisible(layer.getName());
				boolean isVisibleScale = (mMap.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName()));
				if (isVisible && isVisibleScale) {
					// Setting the spatial filter narrows the layer's feature iteration to the
					// camera's bounding box.
					if (region != null) {
						LatLng southWest = region.latLngBounds.southwest;
						LatLng northEast = region.latLngBounds.northeast;

						layer.setSpatialFilter(southWest.latitude, southWest.longitude, northEast.latitude, northEast.longitude);
					}
					// After a layer has run out of time, later layers skip adding in this pass
					// with an empty keep list, so deleteFeatures clears their shapes until the
					// retry posted below draws them again.
					if (layer.getFeatureCount() > 0 && finished)
						finished = addFeatures(n, pref, all_features);
					// With a partial pass, only the IDs reached before the time limit are kept.
					deleteFeatures(features, all_features);

					all_features.clear();
				} else
					deleteFeatures(features, all_features);
			}
		}
		if (!finished)
			mSyncHandler.postDelayed(mSyncRunnable, 500);
	}
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the adapter.
	 */
	private Handler mSyncHandler = new Handler();
	private Runnable mSyncRunnable = new Runnable() {
		@Override
		public void run() {
			resyncFeatures();
		}
	};
	// ***************************************************************************************************************

	private void loadLayers(GisData sMapData, boolean isBckg) {
		// Appends the drawable layers of one data set to the three parallel lists; calls for main
		// and background data share mLastPolygon.
		if ((sMapData == null) || !sMapData.isOpen())
			return;

		int layerCount = sMapData.getLayerCount();
		for (int i = 0; i < layerCount; i++) {
			GisLayer layer = sMapData.getLayer(i);
			// A geometry type of -1 means the layer cannot be drawn and gets no entry in any list.
			int geomType = layer.getGeometryType();

			// only load supported geometries
			if (geomType == -1)
				continue;

			// Non-polygon layers go to the end; polygon layers are inserted after the existing
			// polygon layers. Main polygon A and line B, then background polygon C, give the order
			// A, C, B.
			long layerNbr = mLayers.size();

			// polygon layers are kept in front of the list
			if (geomType == 3)
				layerNbr = mLastPolygon++;

			mLayers.add((int) layerNbr, layer);
			mPreferenceLinks.add((int) layerNbr, isBckg ? mBckgPref : mNormalPref);
			// Every map added here is new and empty, so appending it keeps exactly one map per
			// layer even when the layer itself was inserted in front.
			int size = Math.max((int)layer.getFeatureCount(), 5);
			mFeaturesView.add(new HashMap<Long, Object>(size));
		}
	}

	/**
	 * Builds the info text as one "name: value" line per attribute, with a newline between lines
	 * but not after the last one.
	 */
	private String getFeatureContent(int layer_id, int feature_id) {
		GisLayer layer = mLayers.get(layer_id);
		GisFeature feature = layer.getFeature(feature_id);
		MapActivity host = mHost.get();
		if (host == null)
			return "";

		int nAttribCount = layer.getAttributeCount();
		String infoText = "";
		for (int n=0; n<nAttribCount; n++) {
			infoText += layer.getAttributeName(n) + ": ";
			int type = layer.getAttributeType(n);
			switch (type) {
				// Attribute types 1, 6, 7 and 8 are all read as text, and a null text adds nothing
				// after the name.
				case 1 :
				case 6 :
				case 7 :
				case 8 :
					if (feature.getAttributeTextValue(n) != null)
						infoText += feature.getAttributeTextValue(n);
					break;
				case 2 :
					infoText += feature.getAttributeNumericValue(n);
					break;
				case 5 : // boolean
					if (feature.getAttributeBooleanValue(n))
						infoText += host.getString(R.string.yes);
					else
						infoText += host.getString(R.string.no);
					break;
				case 4 : // date
					DateFormat df = DateFormat.getDateInstance();
					Date zeDate = feature.getAttributeDateValue(n);
					if (zeDate != null)
						infoText += df.format(zeDate);
					break;
				case 3 : // decimal
					String attribName = layer.getAttributeName(n);
					// Decimal attributes whose names match the localized measurement labels use
					// the host's unit formatting.
					if (attribName.equals(host.getString(R.string.hrms)) ||
							attribName.equals(host.getString(R.string.vrms)) ||
							attribName.equals(host.getString(R.string.length)) ||
							attribName.equals(host.getString(R.string.perimeter)))
						infoText += host.formatLinear(feature.getAttributeDecimalValue(n));
					else if (attribName.equals(host.getString(R.string.area)))
						infoText += host.formatArea(feature.getAttributeDecimalValue(n));
					else if (attribName.compareTo(host.getString(R.string.pdop)) == 0) {
						// Locale.US keeps a dot as decimal separator; 1.26 shows as "1.3", and
						// other decimals show six places, so 1.5 shows as "1.500000".
						infoText += String.format(Locale.US, "%.1f", feature.getAttributeDecimalValue(n));
					}
					else
						infoText += String.format(Locale.US, "%f", feature.getAttributeDecimalValue(n));
					break;
			}
			if (n<nAttribCount-1)
				infoText += "\n";
		}
		// Closes the feature read by getFeature once all attribute values are copied into the
		// text.
		feature.close();
		return infoText;
	}

	/**
	 * Returns the formatted 3D position of a point feature, or null for other geometries, a
	 * missing feature or a missing host, so getInfoContents falls back to the marker position.
	 */
	private String getFeaturePositionText(int layer_id, int feature_id) {
		GisLayer layer = mLayers.get(layer_id);
		GisFeature feature = layer.getFeature(feature_id);
		String res = null;
		if (feature != null) {
			GisGeometry geometry = feature.getGeometry();
            if (geometry != null) {
                if (geometry.getType() == 1) {
                    GisPoint pos = geometry.getFirstPoint();
					MapActivity host = mHost.get();
					if (host != null)
		                res = host.getFormattedPos3D(host.getPosGeoFormatStr3D(), host.getPosFormatStr3D(),
                                pos.getLatitude(), pos.getLongitude(), pos.getAltitude());
                }
                geometry.close();
            }
			feature.close();
		}
		return res;
	}

	/**
	 * The scale bar depends on zoom and on the latitude of the camera target, since ground
	 * distance per pixel changes with latitude.
	 */
	private void updateScaleView() {
		if ((mMap == null) || (mScaleBar == null))
			return;
		CameraPosition pos = mMap.getCameraPosition();

		mScaleBar.update(pos.zoom, pos.target.latitude);
	}

	/**
	 * Runs once the map exists: hooks up all listeners and the location source, restores the saved
	 * map type and camera, sets up the scale bar and draws the current layers.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setLocationSource(mPosSource);
		mIsCustomPos =  mPosSource != null;
		Context ctxt = mHost.get();
		mMap.setOnCameraIdleListener(this);
		mMap.setOnCameraMoveListener(this);
		mMap.setOnMyLocationButtonClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnPolylineClickListener(this);
		mMap.setOnPolygonClickListener(this);
		mMap.setOnMapClickListener(this);
		mMap.setInfoWindowAdapter(this);
        mMap.setMyLocationEnabled(true);

		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);

		// restore previous view
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		// The map type is stored as a string preference and parsed to the int the map expects.
		int type = Integer.parseInt(prefs.getString("map_type", "1"));
		mMap.setMapType(type);
		// Coordinates are saved as raw long bits because shared preferences store no doubles; when
		// nothing is saved yet the camera goes to latitude 0, longitude 0 at zoom 0.
		double latitude = Double.longBitsToDouble(
				prefs.getLong("cameraLatitude", 0));
		double longitude = Double.longBitsToDouble(
				prefs.getLong("cameraLongitude", 0));
		float zoom = prefs.getFloat("cameraZoom", 0);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(latitude, longitude), zoom);
		mMap.animateCamera(cameraUpdate);

		// mLinearUnits is created here, so setScaleBarUnits does nothing before the map is ready.
		mLinearUnits = new LinearUnits(ctxt);

		MapActivity host = mHost.get();
		if (host != null) {
			mScaleBar = (MapScaleBar) host.findViewById(R.id.scale_bar);
			setScaleBarMapType(type);
			updateScaleView();
		}
		setScaleBarUnits();

		// Draws the layers that dataChanged may have loaded before the map existed.
		syncView();
	}

	@Override
	public void onPolygonClick(Polygon polygon) {
		// The position shown is mLastHitPos, set by the touch listener just before the click
		// arrives.
		Tag tag = (Tag)polygon.getTag();
		if (tag != null)
			showFeatureProperties((int)tag.mLayerId, (int)tag.mFeatureId, mLastHitPos, false);
	}

	@Override
	public void onPolylineClick(Polyline polyline) {
		Tag tag = (Tag) polyline.getTag();
		if (tag != null)
			showFeatureProperties ((int)tag.mLayerId, (int)tag.mFeatureId, mLastHitPos, false);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Tag tag = (Tag) marker.getTag();
        if ((mHost.get() != null) && (tag != null)) {
        	int layerId = (int)tag.mLayerId;
        	// A Tag with layer -1 is the hit marker for a plain map position, passed on as a null
        	// layer.
        	GisLayer layer = (layerId > -1) ? mLayers.get(layerId) : null;
            mHost.get().onFeatureSelected(layer, tag.mFeatureId);
        }
        return false; // show info after calling the custom listener
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// The tapped position becomes the anchor of the info window, and the hit marker is reused
		// with IDs -1, so it shows only coordinates.
		mLastHitPos = latLng;
		if (mHost.get() != null) {
			mHost.get().followPosition(false);
			mHost.get().onFeatureSelected(null, -1);
			// if the view adapter has no layer, use an item id of -1
		}
		showFeatureProperties(-1, -1, mLastHitPos, false);
	}

	/**
	 * Clicking the my-location button turns position following back on; returning false keeps the
	 * map's own move to the current location.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		if (mHost.get() != null)
			mHost.get().followPosition(true);
		return false;
	}

	private LatLng mLastHitPos;
	/**
	 * Same conversion as the touch listener in the constructor, from screen pixels to a map
	 * position.
	 */
	public void onTouch (MotionEvent event) {
		mLastHitPos = mMap.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
	}

	/**
	 * Recenters on the given position only when it lies more than 32 pixels from the current
	 * center, keeping zoom, tilt and bearing.
	 */
	void moveCamera(double lat, double lon) {
		if (mMap == null)
			return;
		CameraPosition cameraPos = mMap.getCameraPosition();
		Point pt = mMap.getProjection().toScreenLocation(cameraPos.target);
		Point ptPos = mMap.getProjection().toScreenLocation(new LatLng(lat, lon));
		int dx = pt.x - ptPos.x;
		int dy = pt.y - ptPos.y;
		// Squared pixel distance is compared to 32 squared, 1024: dx 30 and dy 20 give 1300 and
		// the camera moves, while dx 20 and dy 20 give 800 and it stays. A negative sum can only
		// come from int overflow, so it is also treated as far.
		int dz2 = dx*dx + dy*dy;
		if ((dz2 < 0) || (dz2 > 32*32)) {
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(new LatLng(lat, lon));
			builder.zoom(cameraPos.zoom);
			builder.tilt(cameraPos.tilt);
			builder.bearing(cameraPos.bearing);
			CameraUpdate cameraPosition = CameraUpdateFactory.newCameraPosition(builder.build());
			mMap.animateCamera(cameraPosition);
		}
	}

	/**
	 * Saves the camera center and zoom under the keys onMapReady reads back.
	 */
	public void stop() {
		Context ctxt = mHost.get();
		if ((ctxt == null) || (mMap == null))
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
		SharedPreferences.Editor editor = prefs.edit();
		CameraPosition pos = mMap.getCameraPosition();
		editor.putLong("cameraLatitude", Double.doubleToRawLongBits(pos.target.latitude));
		editor.putLong("cameraLongitude", Double.doubleToRawLongBits(pos.target.longitude));
		editor.putFloat("cameraZoom", pos.zoom);
		// apply writes the preferences in the background without blocking the caller.
		editor.apply();
	}

	/**
	 * Forgets all layers and their shapes, KML layers and overlays, then clears the map itself,
	 * which also removes any shapes still drawn.
	 */
	private void clearView() {
		mLayers.clear();
		mPreferenceLinks.clear();
		mFeaturesView.clear();
		mLastPolygon = 0;
		// Transient editing lines are dropped from the map by the mMap.clear call below.
		mCurrentLineMap.clear();
		Iterator<Map.Entry<String, KmlLayer>> it = mKmls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KmlLayer> pair = it.next();
			pair.getValue().removeLayerFromMap();
			it.remove();
		}
		mKmls.clear();
		// Tile overlays are removed from the map by mMap.clear, so only the map of them needs
		// clearing.
		mOverlays.clear();
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
		if (mMap != null)
			mMap.clear();
	}

	/**
	 * Replaces everything shown: loads the main data set, closes the previous background data,
	 * opens a fresh background map, loads its layers after the main ones and redraws.
	 */
	void dataChanged(GisData sMapData) {
		clearView();

		if (sMapData != null) {
			loadLayers(sMapData, false);
		}
		// New main or background data reopens the one-time load of non-spatial layers.
		mIsNonSpatialSynced = false;

		if (mBackgroundMap != null) {
			if ((mBackgroundMap.getData() != null))
				mBackgroundMap.getData().close();
		}
		// A new BackgroundMap is built on each data change; its raster and KML lists feed
		// syncOverlays and syncKmls.
		mBackgroundMap = new BackgroundMap(mContext);

		if (mBackgroundMap.getData() != null) {
			loadLayers(mBackgroundMap.getData(), true);
		}

		syncView();
	}

	/**
	 * Full redraw: spatial layers for the visible region, non-spatial layers, raster overlays,
	 * then KML files; skipped until the map exists.
	 */
	private void syncView() {
		if (mMap != null) {
			syncFeatures(mMap.getProjection().getVisibleRegion());
			addFeatures();
			syncOverlays();
			syncKmls();
		}
	}

	//*******************************************************************************
	private void setScaleBarMapType(int mapType) {
		// Hybrid and satellite maps get the satellite look of the scale bar; every other map type
		// gets the normal look.
		if ((mapType == GoogleMap.MAP_TYPE_HYBRID) || (mapType == GoogleMap.MAP_TYPE_SATELLITE))
			mScaleBar.setSatelliteMap();
		else
			mScaleBar.setNormalMap();
	}

	/**
	 * Updates the scale bar only when the stored unit differs from the preference; "l_units" set
	 * to 0 shows metric units, any other value miles.
	 */
	private void setScaleBarUnits() {
		Context context = mHost.get();
		if ((context == null) || (mMap == null) || (mScaleBar == null))
			return;

		//check units
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int useMiles = Integer.parseInt(prefs.getString("l_units", "0"));
		if (mLinearUnits != null && mLinearUnits.get() != useMiles) {
			if (useMiles == 0)
				mScaleBar.setIsMiles(false);
			else
				mScaleBar.setIsMiles(true);
			mLinearUnits.set(useMiles);
		}
	}

	/**
	 * Reapplies the map type and location source changed while paused, then unpauses and redraws
	 * features for the current view.
	 */
	public void resume() {
		Context ctxt = mHost.get();
		if ((ctxt != null) && (mMap != null)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
			int type = Integer.parseInt(prefs.getString("map_type", "1"));
			mMap.setMapType(type);
			if (mScaleBar != null)
				setScaleBarMapType(type);

			// if we had a disconnection and substituted our own source
			// then reconnect listener
			if (mPosSource != null && !mIsCustomPos) {
				// Reattaches mPosSource after close has set the location source to null.
				mMap.setLocationSource(mPosSource);
				mIsCustomPos = true;
			}
		}

		setScaleBarUnits();

		mIsPaused = false;
		// Called after mIsPaused is cleared, since syncFeatures returns early while paused.
		resyncFeatures();
	}

	/**
	 * Keeps one tile overlay per visible raster layer of the background map, adding new visible
	 * ones and removing those that are gone or now hidden. Runtime errors are logged and end the
	 * pass.
	 */
	public void syncOverlays() {
		try {
			Context host = mHost.get();
			if (host == null)
				return;
			if (mBackgroundMap == null)
				return;

			String layer_list[] = mBackgroundMap.getRasterLayers();
			if ((layer_list == null) || (layer_list.length == 0)) {
				clearOverlays();
				return;
			}

			// Display metrics let the tile provider match tiles to the screen density.
			DisplayMetrics metrics = host.getResources().getDisplayMetrics();

			// The key set is a live view of mOverlays, so layers put in the loop are seen by later
			// checks.
			Set<String> overlays = mOverlays.keySet();

			for (String layer : layer_list) {
				if (!overlays.contains(layer)) {
					if (mBckgPref.isVisible(layer)) {
						GDALProvider provider = new GDALProvider(layer, metrics);
						TileOverlay overlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
						mOverlays.put(layer, overlay);
					}
				}
			}

			List listOfLayers = Arrays.asList(layer_list);

			Iterator<String> it = mOverlays.keySet().iterator();
			while (it.hasNext()) {
				String layer = it.next();
				// Removing through the key-set iterator also removes the entry from mOverlays.
				if (!listOfLayers.contains(layer) || !mBckgPref.isVisible(layer)) {
					TileOverlay overlay = mOverlays.get(layer);
					overlay.remove();
					it.remove();
				}
			}
		}
		catch (RuntimeException ex) {
			Log.d("MMField", ex.toString());
		}
	}

	private void clearOverlays() {
		for (String layer : mOverlays.keySet()) {
			TileOverlay overlay = mOverlays.get(layer);
			overlay.remove();
		}
		mOverlays.clear();
	}

	/**
	 * Returns null if the file cannot be opened or parsed, and the stream is always closed by
	 * try-with-resources.
	 */
	private KmlLayer loadKml(final String fileName, Context context) throws IOException, XmlPullParserException {
		KmlLayer layer = null;
		try (InputStream stream = new FileInputStream(fileName)) {
			layer = new KmlLayer (mMap, stream, context);
			layer.addLayerToMap();
		} catch (IOException | XmlPullParserException ex) {
			// unreadable file: return whatever layer could be built
		}
		return layer;
	}

	/**
	 * Keeps the KML layers on the map in line with the background map's KML files and their
	 * visibility, keyed by absolute path. Files that fail to load are skipped and tried again on
	 * the next call.
	 */
	private void syncKmls() {
		Context host = mHost.get();
		if (host == null)
			return;
		if (mBackgroundMap == null)
			return;

		File[] listOfKmls = mBackgroundMap.getKmls();
		if ((listOfKmls == null) || (listOfKmls.length == 0)) {
			removeKmls();
			return;
		}

		Set<String> keys = mKmls.keySet();
		for (File kml : listOfKmls) {
			// Only files not yet shown and marked visible are loaded.
			if (!keys.contains(kml.getAbsolutePath())) {
				if (mBckgPref.isVisible(kml.getAbsolutePath())) {
					try {
						KmlLayer layer = loadKml(kml.getAbsolutePath(), host);
						if (layer != null)
							mKmls.put(kml.getAbsolutePath(), layer);
					} catch (IOException | XmlPullParserException ex) {
					}
				}
			}
		}

		List<String> listOfKmlFiles = new ArrayList<>();
		for (File kmls : listOfKmls)
			listOfKmlFiles.add(kmls.getAbsolutePath());

		// Drops layers whose file is no longer listed or was hidden, through the entry iterator so
		// the map stays consistent.
		Iterator<Map.Entry<String, KmlLayer>> it = mKmls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, KmlLayer> pair = it.next();
			String key = pair.getKey();
			KmlLayer layer = pair.getValue();
			if (!listOfKmlFiles.contains(key) || !mBckgPref.isVisible(key)) {
				layer.removeLayerFromMap();
				it.remove();
			}
		}

		// Reinstalls this adapter as info-window adapter and click listener after KML layers are
		// added, so the handlers stay with this class.
		mMap.setInfoWindowAdapter(this);
		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnPolylineClickListener(this);
		mMap.setOnPolygonClickListener(this);
	}

	/**
	 * Takes all KML layers off the map and empties mKmls.
	 */
	private void removeKmls() {
		if ((mKmls == null) || mKmls.isEmpty())
			return;
		Iterator<Map.Entry<String, KmlLayer>> it = mKmls.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String ,KmlLayer> pair = it.next();
			KmlLayer layer = pair.getValue();
			layer.removeLayerFromMap();
		}
		mKmls.clear();
	}

	/**
	 * Hides any open info window and stops feature syncing until resume.
	 */
	public void pause() {
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
		mIsPaused = true;
	}

	/**
	 * Clears layers, overlays and KML layers, closes the background data and detaches the location
	 * source; resume reattaches it because mIsCustomPos is reset.
	 */
	public void close() {
		clearView();
		clearOverlays();
		removeKmls();
		if (mBackgroundMap != null) {
			if ((mBackgroundMap.getData() != null))
				mBackgroundMap.getData().close();
		}
		mBackgroundMap = null;

		if (mMap != null)
			mMap.setLocationSource(null);
		mIsCustomPos = false;
	}

	private BackgroundMap mBackgroundMap;

	/**
	 * Entry point for camera changes and the delayed retry; does nothing until the map exists and
	 * at least one layer is loaded.
	 */
	private void resyncFeatures() {
		if (mMap != null && mLayers != null && !mLayers.isEmpty()) {
			syncFeatures(mMap.getProjection().getVisibleRegion());
			// syncFeatures checks the pause flag itself, but the non-spatial pass needs this
			// separate check.
			if (!mIsPaused)
				addFeatures();
		}
	}

	/**
	 * Features are redrawn only when the camera stops, while the scale bar follows every move.
	 */
	@Override
	public void onCameraIdle() {
		resyncFeatures();
		updateScaleView();
	}

	@Override
	public void onCameraMove() {
		updateScaleView();
	}

	/**
	 * Builds the info window text for the hit marker. A plain position gets only coordinates,
	 * aligned to the end for projected systems, and a feature gets its attributes followed by its
	 * point position or the marker position.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		MapActivity host = mHost.get();
		Context context = mContext.get();
		if ((context == null) || (host == null))
			return null;
		// Markers without a Tag, such as those added by KML layers, get the map's default info
		// window.
		Tag tag = (Tag)marker.getTag();
		if (tag == null)
			return null;

		String placeName = "";
		String pos = null;
		TextView text = new TextView(context);
		text.setGravity(Gravity.START); // features are aligned to the start

		if (tag.mFeatureId == -1 || tag.mLayerId < 0) { // plain map position, no feature
			CoordinateSystem csys = host.getCoordSystem();
			// The start alignment is kept when the coordinate system is geographic or its
			// transformation failed.
			if (csys.bGoodTransfo && !csys.isGeographic())
				text.setGravity(Gravity.END); // projected coordinates are aligned to the end
		} else {
			placeName = getFeatureContent((int)tag.mLayerId, (int)tag.mFeatureId)+"\n";
			pos = getFeaturePositionText((int)tag.mLayerId, (int)tag.mFeatureId);
		}
		if (pos == null) {
			LatLng p = marker.getPosition();
			// Used for plain positions and for non-point features, whose position text is null.
			pos = host.getFormattedPos("%s\n%s", host.getPosFormatStr(), p.latitude, p.longitude, 0.0);
		}

		text.setText(placeName + pos);
		return text;
	}

	/**
	 * Returning null keeps the map's default window frame around the view from getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Looks up a layer by name, taking the first match in mLayers; an unknown name gives -1 and
	 * shows the position alone.
	 */
	public void showFeatureProperties(String layerName, long featureId, LatLng pos, boolean aboveMarker) {
		int layerId = -1;
		for (int n=0; n<mLayers.size(); ++n) {
			GisLayer layer = mLayers.get(n);
			if (layerName.equals(layer.getName())) {
				layerId = n;
				break;
			}
		}

		showFeatureProperties(layerId, featureId, pos, aboveMarker);
	}

	/**
	 * For a feature, notifies the host and centers the camera on the position if it is far. It
	 * then shows the info window on the hit marker, which is created once and kept invisible by
	 * zero alpha.
	 */
	protected void showFeatureProperties(int layerNbr, long featureId, LatLng pos, boolean aboveMarker) {
		MapActivity host = mHost.get();
		if ((host != null) && (layerNbr > -1)) {
			GisLayer layer = mLayers.get(layerNbr);
			host.onFeatureSelected(layer, featureId);
		}

		if (mHitMarker == null) {
			mHitMarker = mMap.addMarker(new MarkerOptions()
					.position(pos)
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			// Alpha 0 hides the red pin but keeps it as the info window's anchor.
			mHitMarker.setAlpha(0f);
		} else
			mHitMarker.setPosition(pos);

		if (layerNbr > -1)
			moveCamera(mHitMarker.getPosition().latitude, mHitMarker.getPosition().longitude);
		// An anchor y of 0 places the window at the top of the marker icon, and 1 places it at the
		// bottom, the position itself.
		mHitMarker.setInfoWindowAnchor(0.5f, (aboveMarker ? 0.f : 1.f));
		// The Tag is set before showInfoWindow, because getInfoContents reads it to choose the
		// text.
		mHitMarker.setTag(new Tag(layerNbr, featureId));
		mHitMarker.showInfoWindow();
	}

	/**
	 * Used when a shown feature is deleted, so its info window cannot outlive it.
	 */
	private void removeHitMarker() {
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
	}

	// ******************************************************************************************************************
	// **                                   Editing Methods                                                            **
	// ******************************************************************************************************************

	private int getLayerIndex(GisLayer layer) {
		// Finds the first layer with the same name that is not a GisOgr.Layer. The result forms
		// the transient-line keys, so every editing method must use this and not
		// getLayerViewIndex.
		String layerName = layer.getName();

		for (int n=0; n<mLayers.size(); ++n) {
			GisLayer l = mLayers.get(n);
			if (l instanceof GisOgr.Layer)
				continue;
			if (layerName.equals(l.getName()))
				return n;
		}
		return -1;
	}

	/**
	 * Finds the first layer with the same name, of any kind; this index addresses mFeaturesView
	 * and mPreferenceLinks.
	 */
	private int getLayerViewIndex(GisLayer layer) {
		String layerName = layer.getName();

		for (int n=0; n<mLayers.size(); ++n) {
			GisLayer l = mLayers.get(n);
			if (layerName.equals(l.getName()))
				return n;
		}
		return -1;
	}

	/**
	 * Returns the drawn shape stored for the feature, or null if the layer is not shown or the
	 * feature is not drawn.
	 */
	private Object getFeature(GisLayer layer, long featureId) {
		Object feature = null;

		int layerViewIndex = getLayerViewIndex(layer);

		if (layerViewIndex != -1) {
			Map<Long, Object> features = mFeaturesView.get(layerViewIndex);
			feature = features.get(featureId);
		}

		return feature;
	}

	/**
	 * Removes the feature's shapes from the map and from mFeaturesView; nothing happens when it is
	 * not drawn.
	 */
	public void deleteFeature(GisLayer layer, long featureId) {
		int layerViewIndex = getLayerViewIndex(layer);

		if (layerViewIndex != -1) {
			Map<Long, Object> features = mFeaturesView.get(layerViewIndex);
			Object feature = features.get(featureId);
			if (feature != null) {
				deleteFeature(feature);
				features.remove(featureId);
				removeHitMarker();
			}
		}
	}

	// Adds a vertex to the transient line of the feature being edited
	public void updateActiveFeature(GisLayer layer, long featureId, int geometry, double latitude, double longitude) {
		// The first call for a feature starts a transient polyline and later calls extend it,
		// keyed by getFeatureKey on getLayerIndex.
		int layerNumber = getLayerIndex(layer);
		Polyline line = mCurrentLineMap.get(getFeatureKey(layerNumber, featureId));
		if (line == null) { // create a new line
			String layerName = layer.getName();

			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.geodesic(true);
			polylineOptions.clickable(true);

			// Transient lines always use the main data set's preferences for color and style.
			polylineOptions.color(mLineColors[mNormalPref.getColor(layerName)]);
			int temp_style = mNormalPref.getLineStyle(layerName);
			mCurrentFeatureGeometry = geometry;
			// Geometry type 3 outlines a polygon being drawn, so its line uses the medium width
			// that addPolygon uses for outlines.
			if (mCurrentFeatureGeometry == 3)
				temp_style = LINE_STYLE_SOLID_MEDIUM;
			polylineOptions.width(mLineStyle[temp_style].mWidth);
			polylineOptions.pattern(mLineStyle[temp_style].mPattern);
			polylineOptions.zIndex(layerNumber + 1); // polygons should be drawn behind lines

			// If the feature is already drawn as a single polyline, its last vertex starts the
			// transient line so the new segment joins it.
			Object feature = getFeature(layer, featureId);
			if (feature instanceof Polyline) { // we need to keep the previous point
				List<LatLng> points = ((Polyline) feature).getPoints();
				if ((points != null) && (points.size() > 0))
					polylineOptions.add(points.get(points.size() - 1));
			}
			polylineOptions.add(new LatLng(latitude, longitude));
			line = mMap.addPolyline(polylineOptions);
			line.setTag(new Tag(layerNumber, featureId));
			mCurrentLineMap.put(getFeatureKey(layerNumber, featureId), line);
		} else {
			// The point list is read, extended by the new vertex and written back with setPoints,
			// which redraws the line.
			List<LatLng> points = line.getPoints();
			points.add(new LatLng(latitude, longitude));
			line.setPoints(points);
		}
	}

	// Add feature to the MapView
	public void addFeature(GisLayer layer, long featureId) {
		// Draws one feature of a shown layer, for example after editing, and overwrites any shape
		// stored under the same ID without removing it.
		if (mMap == null) {
			return;
		}
		String layer_name = layer.getName();

		int layer_number = getLayerViewIndex(layer);

		// Only the visibility preference is checked here, not the minimum zoom used by
		// addFeatures.
		if (mPreferenceLinks != null && mPreferenceLinks.size() > layer_number) {
			LayerPreference pref = mPreferenceLinks.get(layer_number);

			boolean isVisible = pref.isVisible(layer_name);
			if (!isVisible)
				return;

			// Don't add features to the map that are not visible
			String icon = pref.getMarkerIconName(layer_name);
			BitmapDescriptor bitmap = mMarkers.getGMapBitmap(icon, mContext.get());

			int temp_style = pref.getLineStyle(layer_name);
			int line_color = pref.getColor(layer_name);
			int fill_type = pref.getFillType(layer_name);
			int contour_color = pref.getContourColor(layer_name);

			GisFeature feature = layer.getFeature(featureId);
			// A null feature still stores a null entry, because addFeature returns null without a
			// geometry.
			if (mFeaturesView.size() > layer_number) {
				Map<Long, Object> features = mFeaturesView.get(layer_number);
				// Passing the list index plus one keeps the same z-index and Tag rule as the sync
				// passes.
				Object lines = addFeature(feature, layer_number + 1, bitmap, line_color, temp_style, fill_type, contour_color);
				features.put(featureId, lines);
			}
			if (feature != null)
				feature.close();
		}
	}

	/**
	 * Swaps the transient line for the stored feature's real shapes: old shapes are removed, the
	 * feature is redrawn from the data, then the transient line and its key go away. Without a
	 * transient line nothing happens.
	 */
	public void replaceCurrentLine(GisLayer layer, long featureId) {
		int layerNumber = getLayerIndex(layer);
		Polyline line = mCurrentLineMap.get(getFeatureKey(layerNumber, featureId));
		if (line != null) { // if the transient feature exists on screen

			// remove the line features
			deleteFeature(layer, featureId);

			// now add the split feature
			addFeature(layer, featureId);

			// remove the transient representation
			line.remove();
			mCurrentLineMap.remove(getFeatureKey(layerNumber, featureId));
		}
	}

	/**
	 * Removes the last vertex from the transient line only; the stored feature shapes are
	 * untouched and an empty line stays as it is.
	 */
	public void deleteLastVertex(GisLayer layer, long featureId) {
		int layerNumber = getLayerIndex(layer);
		Polyline line = mCurrentLineMap.get(getFeatureKey(layerNumber, featureId));
		if (line != null) {
			List<LatLng> points = line.getPoints();
			if (points.size() > 0) {
				points.remove(points.size() - 1);
				line.setPoints(points);
			}
		}
	}

	/**
	 * The key packs the layer index into the high 32 bits and the feature ID into the low bits of
	 * one number. Every caller passes the index from getLayerIndex, so the same feature
	 * always maps to the same key.
	 */
	private long getFeatureKey(int layerNumber, long featureId) {
		// For layer 2 and feature 5 the key is 2 × 4294967296 + 5 = 8589934597; a layer index of
		// -1 gives a negative high part, still distinct from every valid layer.
		return ((long) layerNumber << 32) + featureId;
	}

}
