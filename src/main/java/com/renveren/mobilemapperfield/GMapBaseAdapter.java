/*
 * Shows GIS layers on a Google map and keeps the drawn shapes in step with the camera and the
 * layer preferences. The constructor asks for the map asynchronously, and onMapReady then restores
 * the saved camera, sets up the scale bar and runs syncView, which draws features, raster tile
 * overlays and KML files. Layers loaded by dataChanged go into mLayers, with a preference in
 * mPreferenceLinks and a map of feature id to drawn shape in mFeaturesView, all looked up by the
 * same index. Layers with a spatial index are redrawn for the visible region each time the camera
 * stops. Other layers are drawn once per data set. Either kind of pass stops after one second and
 * reschedules itself through mSyncHandler.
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
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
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
import com.renveren.mobilemapperfield.Tiles.GDALProvider;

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

public class GMapBaseAdapter
	implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
	           GoogleMap.OnCameraMoveListener {
	/**
	 * Listeners stored here are only handed to the map in onMapReady, so they take effect only if
	 * they are set before the map becomes ready.
	 */
	private GoogleMap.OnMapClickListener mOnMapClickListener = null;
	private GoogleMap.OnMarkerClickListener mOnMarkerClickListener = null;
	/**
	 * Marker position requested by setMarker before the map was ready; onMapReady centres the
	 * camera on it, adds the marker and then resets this to null.
	 */
	private LatLng mMarkerLatLng = null;
	private Marker mMarker = null;

	private GoogleMap     mMap = null;
	/**
	 * Map position of the last touch, updated by the touch detector view and by onTouch.
	 */
	private LatLng        mLastHitPos;
	private Marker        mHitMarker;
	private PointMarkers  mMarkers;
	private int mCurrentFeatureGeometry = -1;
	private Polyline      mCurrentLine;
	private MapScaleBar   mScaleBar;

	private List<GisData.GisLayer>          mLayers = new ArrayList<>();
	private List<LayerPreference>           mPreferenceLinks = new ArrayList<>();
	/**
	 * One map per loaded layer, from feature id to whatever addFeature returned: a Marker,
	 * Polyline or Polygon, a list of them, or null for an unsupported geometry.
	 */
	private List<Map<Long, Object>>         mFeaturesView = new ArrayList<>();
	private LayerPreference                 mNormalPref;
	private LayerPreference                 mBckgPref;
	WeakReference<Context>                  mContext;
	private HashMap<String, TileOverlay>    mOverlays = new HashMap<>();
	private HashMap<String, KmlLayer>       mKmls = new HashMap<>();
	private BackgroundMap                   mBackgroundMap;
	/**
	 * Next insertion index for polygon layers; polygons go before all other layers and keep their
	 * own load order.
	 */
	private int                             mLastPolygon = 0;
	/**
	 * Set once every layer without a spatial index has been fully drawn; dataChanged clears it so
	 * the next pass draws them again.
	 */
	private boolean                         mIsNonSpatialSynced = false;
	private boolean                         mIsSpatialSynced = false;
	/**
	 * Reused buffer that collects the ids of features inside the current spatial filter, one layer
	 * at a time.
	 */
	private ArrayList<Long>                 mVisibleFeatures = new ArrayList<>(1024);
	private LinearUnits                     mLinearUnits;
	/**
	 * Fill type value that selects the zero-alpha colors of mColorsTransparent.
	 */
	private static final int                FILL_TYPE_TRANSPARENT = 1;
	/**
	 * Indexes into mLineStyle; the trailing number is the width of that style.
	 */
	private static final int                LINE_STYLE_SOLID_THIN = 0; //5
	private static final int                LINE_STYLE_SOLID_MEDIUM = 1; //10
	private static final int                LINE_STYLE_SOLID_THICK = 2; //15
	private static final int                LINE_STYLE_DASH_THIN = 3; //5

	/**
	 * Indexed by a layer's line style preference; the dashed entry repeats a 15-pixel dash and an
	 * 8-pixel gap.
	 */
	private LineStyle[] mLineStyle = new LineStyle[] {
		new LineStyle(5, null),
		new LineStyle(10, null),
		new LineStyle(15, null),
		new LineStyle(5, Arrays.asList(new Dash(15), new Gap(8)))
	};

	/**
	 * Indexed by a layer's color and contour color preferences; an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int[] mLineColors = new int[] {
		Color.BLUE,
		Color.CYAN,
		Color.GREEN,
		Color.MAGENTA,
		Color.argb(255, 255, 128, 00),
		Color.RED,
		Color.YELLOW
	};

    /**
     * Same hues in the same order as mLineColors but with zero alpha, used as polygon fill when
     * the fill type is transparent.
     */
    private static int[] mColorsTransparent = new int[] {
	    0x000000FF, /* Transparent Blue */
	    0x0000FFFF, /* Transparent Cyan */
	    0x0000FF00, /* Transparent Green */
	    0x00FF00FF, /* Transparent Magenta */
	    Color.argb(0, 255, 128, 00), /* Transparent Orange*/
	    0x00FF0000, /* Transparent Red */
	    0x00FFFF00 /* Transparent Yellow */
    };

	/**
	 * The Handler is bound to the looper of the thread that builds the adapter; mSyncRunnable is
	 * posted here to resume a drawing pass that ran out of time.
	 */
	private Handler      mSyncHandler = new Handler();
	private Runnable     mSyncRunnable = new Runnable() {
			public void run() {
				resyncFeatures();
			}
		};

	/**
	 * Line style
	 */
	private final static class LineStyle {
		/** Line width */
		public int mWidth;
		/** Pattern of the line */
		public List<PatternItem> mPattern;

		/**
		 * Initialize line style
		 * @param width Line width
		 * @param pattern Line pattern
		 */
		public LineStyle(int width, List<PatternItem> pattern) {
			mWidth = width;
			mPattern = pattern;
		}
	}

	/**
	 * Helper class to hold layer and feature id as a feature tag
	 */
	private static class Tag {
		private long mLayerId;
		private long mFeatureId;

		/**
		 * Initialize indexes
		 * @param layerId Layer index
		 * @param featureId Feature index
		 */
		private Tag(long layerId, long featureId) {
			mLayerId = layerId;
			mFeatureId = featureId;
		}
	}

	/**
	 * @param hostActivity Activity where the map view is hosted
	 */
	public GMapBaseAdapter(Activity hostActivity) {
		// Weak references, so the adapter does not keep the activity from being garbage collected.
		mContext = new WeakReference<Context>(hostActivity);
		mHost = new WeakReference<Activity>(hostActivity);
		mMarkers = new PointMarkers(hostActivity);
		MapFragment gm = (MapFragment) hostActivity.getFragmentManager()
			                                       .findFragmentById(R.id.map);
		// The map arrives later in onMapReady; until then mMap stays null.
		gm.getMapAsync(this);
		mNormalPref = new LayerPreference(hostActivity, true);
		mBckgPref = new LayerPreference(hostActivity, false);
		View detector = hostActivity.findViewById(R.id.map_touch_detector);
		// Records the map position of each touch; returning false leaves the event unconsumed so
		// it is not swallowed here.
		detector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mMap != null) {
					mLastHitPos = mMap.getProjection().
						          fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
				}
				return false;
			}
		});
	}

	/**
	 * @param listener Set map click listener
	 */
	public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	/**
	 * @param listener Set map OnMarkerClick listener
	 */
	public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}


	/**
	 * @param lat Latitude
	 * @param lon Longitude
	 */
	public void setMarker(double lat, double lon) {
		// Before the map is ready the position is only remembered. The first marker is added
		// without moving the camera, and later calls move the existing marker and animate the
		// camera to it.
		LatLng mark = new LatLng(lat, lon);
		if (mMap == null) {
			mMarkerLatLng = mark;
		} else if (mMarker == null) {
			mMarker = mMap.addMarker(new MarkerOptions().position(mark)
				                                        .icon(BitmapDescriptorFactory.
					                                              fromResource(R.drawable.ic_finish)));
		} else {
			mMarker.setPosition(mark);
			CameraUpdate center = CameraUpdateFactory.newLatLng(mark);
			mMap.animateCamera(center);
		}
	}

	/**
	 * @return GoogleMap instance
	 */
	public GoogleMap getMap() {
		return mMap;
	}

	private void deleteFeature(Object feature) {
		// Removes a drawn shape from the map; lists built by addFeature for multi-part geometries
		// are removed element by element, and null or other objects are ignored.
		if (feature instanceof Polyline) {
			((Polyline) feature).remove();
		} else if (feature instanceof Polygon) {
			((Polygon) feature).remove();
		} else if (feature instanceof Marker) {
			((Marker) feature).remove();
		} else if (feature instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> listObjects = (ArrayList<Object>) feature;
			for (Object obj : listObjects) {
				deleteFeature(obj);
			}
		}
	}

	private Object addFeature(GisData.GisLayer.GisFeature feature, int layerId, BitmapDescriptor marker,
	                          int color, int lineStyle, int fillType, int contourColor) {
		GisData.GisLayer.GisFeature.GisGeometry geometry = feature.getGeometry();
		long featureId = feature.getId();
		if (geometry != null) {
			// Types 1, 2 and 3 are points, line strings and polygons. Any other type returns null,
			// which is still stored by the caller, so that feature is not tried again.
			int type = geometry.getType();
			switch (type) {
			case 1: // point
				return addPoint(geometry, layerId, featureId, marker);
			case 2: // line string
				// A geometry with zero or one sub-geometry is drawn from its own points; with
				// more, each non-null part becomes its own polyline and the list of them is
				// returned.
				if (geometry.getGeometryCount() == 0 ||
				    geometry.getGeometryCount() == 1) {
					return addPolyline(geometry, layerId, featureId, color, lineStyle);
				} else {
					List<Object> list = new ArrayList<>(geometry.getGeometryCount());
					for (int i=0; i<geometry.getGeometryCount(); i++) {
						GisData.GisLayer.
							GisFeature.GisGeometry geom = geometry.getGeometry(i);
						if (geom != null) {
							list.add(addPolyline(geom, layerId, featureId, color, lineStyle));
						}
					}
					return list;
				}
			case 3: // polygon
				if (geometry.getGeometryCount() == 0 ||
				    geometry.getGeometryCount() == 1) {
					return addPolygon(geometry, layerId, featureId, color, fillType, contourColor);
				} else {
					List<Object> list = new ArrayList<>(geometry.getGeometryCount());
					for (int i=0; i<geometry.getGeometryCount(); i++) {
						GisData.GisLayer.
							GisFeature.GisGeometry geom = geometry.getGeometry(i);
						if (geom != null) {
							// A part that has sub-geometries of its own gets one polygon per
							// sub-geometry, and a part without them is drawn from its own points.
							// For example, two parts where the first holds three sub-geometries
							// yield a list of four polygons.
							if (geom.getGeometryCount() > 0) {
								for (int j=0; j<geom.getGeometryCount(); j++) {
									GisData.GisLayer.
										GisFeature.GisGeometry feat = geom.getGeometry(j);
									if (feat != null) {
										list.add(addPolygon(feat, layerId, featureId, color, fillType,
										                    contourColor));
									}
								}
							} else {
								list.add(addPolygon(geom, layerId, featureId, color, fillType, contourColor));
							}
						}
					}
					return list;
				}
			default:
				break;
			}
		}
		return null;
	}
	
	private Marker addPoint(GisData.GisLayer.GisFeature.GisGeometry geometry, int layerId, long featureId,
	                        BitmapDescriptor marker) {
		// Only the first point is used. The tag stores layerId-1, which turns the 1-based id
		// passed by addFeatures back into the mLayers index.
		GisData.GisLayer.GisFeature.GisPoint point = geometry.getFirstPoint();
		Marker mark = mMap.addMarker(new MarkerOptions()
		                         .position(new LatLng(point.getLatitude(), point.getLongitude()))
		                         .icon(marker));
		mark.setTag(new Tag(layerId-1, featureId));
		return mark;
	}

	private Polyline addPolyline(GisData.GisLayer.GisFeature.GisGeometry geometry, int layerId, long featureId,
	                             int color, int lineStyle) {
		PolylineOptions line = new PolylineOptions();
		line.geodesic(true);
		line.clickable(true);
		// Color and style are indexes into mLineColors and mLineStyle; the null pattern of the
		// solid styles draws a solid line.
		line.color(mLineColors[color]);
		line.width(mLineStyle[lineStyle].mWidth);
		line.pattern(mLineStyle[lineStyle].mPattern);
		// The 1-based layer id doubles as z-index, so layers later in mLayers draw above earlier
		// ones and the polygon layers placed first end up underneath.
		line.zIndex(layerId);
		GisData.GisLayer.GisFeature.GisPoint point = geometry.getFirstPoint();
		for (; point != null; point = geometry.getNextPoint()) {
			line.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		// The geometry is closed once its points have been read into the options.
		geometry.close();
		Polyline polyline = mMap.addPolyline(line);
		polyline.setTag(new Tag(layerId-1, featureId));
		return polyline;
	}

	private Polygon addPolygon(GisData.GisLayer.GisFeature.GisGeometry geometry, int layerId, long featureId,
	                           int color, int fillType, int contourColor) {
		PolygonOptions polygon = new PolygonOptions();
		polygon.geodesic(true);
		polygon.zIndex(layerId);
		polygon.clickable(true);
		polygon.strokeColor(mLineColors[contourColor]);
		// Transparent fill uses the zero-alpha colors so only the outline shows; the stroke always
		// uses the medium width, whatever the layer's line style.
		if (fillType == FILL_TYPE_TRANSPARENT) {
			polygon.fillColor(mColorsTransparent[color]);
		} else {
			polygon.fillColor(mLineColors[color]);
		}
		polygon.strokeWidth(mLineStyle[LINE_STYLE_SOLID_MEDIUM].mWidth);
		GisData.GisLayer.GisFeature.GisPoint point = geometry.getFirstPoint();
		for (; point != null; point = geometry.getNextPoint()) {
			polygon.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		geometry.close();
		Polygon poly = mMap.addPolygon(polygon);
		poly.setTag(new Tag(layerId-1, featureId));
		return poly;
	}

	/**
	 * Removes, from the map and from features, every entry whose id is not in visibleNow. A null
	 * visibleNow removes all entries, and an empty list does the same. Removal goes through the
	 * iterator so the map can change during the loop.
	 */
	private void deleteFeatures(Map<Long, Object> features, List<Long> visibleNow) {
		if (features != null) {
			for (Iterator<Map.Entry<Long, Object>> it = features.entrySet().iterator();
			     it.hasNext();) {
				Map.Entry<Long, Object> item = it.next();
				if (visibleNow == null || !visibleNow.contains(item.getKey())) {
					deleteFeature(item.getValue());
					it.remove();
				}
			}
		}
	}

	/**
	 * Draws the features of layer i that are not drawn yet, iterating getFirstFeature and
	 * getNextFeature, and returns false once it has run longer than one second. Ids already drawn
	 * are skipped, so a later call carries on from where this one stopped. When visibleFeatures is
	 * given, each visited id is appended to it, whether it was drawn now or earlier. A hidden
	 * layer draws nothing and returns true.
	 */
	private boolean addFeatures(int i, LayerPreference pref, List<Long> visibleFeatures) {
		final int timeFrameMs = 1000; // time frame to add features
		long startTime = System.currentTimeMillis();
		GisData.GisLayer layer = mLayers.get(i);
		String layerName = layer.getName();
		boolean show = pref.isVisible(layer.getName());
		// For example, a layer with a minimum of 12 is skipped at zoom 11.5 and shown at zoom 12.
		boolean showScale = mMap.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName());
		if (show && showScale) {
			String markerFile = pref.getMarkerIconName(layerName);
			BitmapDescriptor markerBmp = mMarkers.getGMapBitmap(markerFile, mContext.get());
			int color = pref.getColor(layerName);
			int fillType = pref.getFillType(layerName);
			int lineStyle = pref.getLineStyle(layerName);
			int contourColor = pref.getContourColor(layerName);
			Map<Long, Object> features = mFeaturesView.get(i);
			GisData.GisLayer.GisFeature feature = layer.getFirstFeature();
			for (; feature != null; feature = layer.getNextFeature()) {
				if (!features.containsKey(feature.getId())) {
					// The layer id is passed as i+1. The drawn object, or null, is stored so that
					// the id counts as drawn.
					features.put(feature.getId(),
					             addFeature(feature, i+1, markerBmp, color, lineStyle, fillType,
					                        contourColor));
				}
				if (visibleFeatures != null) {
					visibleFeatures.add(feature.getId());
				}
				if (System.currentTimeMillis() - startTime > timeFrameMs) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean addFeatures() {
		boolean result = true;
		// After one full pass this returns at once until dataChanged clears the flag.
		if (mIsNonSpatialSynced) {
			return result;
		}
		for (int i=0; i<mLayers.size(); i++) {
			if (!mLayers.get(i).supportsSpatialIndex()) {
				// Once one layer runs out of time, result stays false and the short-circuit skips
				// the remaining layers in this pass.
				if (result && addFeatures(i, mPreferenceLinks.get(i), null)) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		mIsNonSpatialSynced = result;
		if (!result) { // not completed. Continue later
			// Removing pending callbacks first keeps a single retry queued; the retry runs
			// resyncFeatures, which calls this method again.
			mSyncHandler.removeCallbacks(mSyncRunnable);
			mSyncHandler.postDelayed(mSyncRunnable, 500);
		}
		return result;
	}

	/**
	 * For each visible layer with a spatial index, this filters the layer to the camera bounds,
	 * draws new features and removes drawn ones that fell outside. A layer that is hidden or below
	 * its minimum zoom loses all of its shapes, because the shared id list is empty at that point.
	 * Layers without a spatial index are handled by addFeatures.
	 */
	private void syncFeatures(VisibleRegion visibleRegion) {
		mVisibleFeatures.clear();
		List<Long> visibleFeatures = mVisibleFeatures;
 		boolean result = true;
		for (int i=0; i<mLayers.size(); i++) {
			GisData.GisLayer layer = mLayers.get(i);
			LayerPreference pref = mPreferenceLinks.get(i);
			if (layer.supportsSpatialIndex()) {
				// delete features that are out of screen now
				Map<Long, Object> features = mFeaturesView.get(i);
				boolean show = pref.isVisible(layer.getName());
				boolean showScale = mMap.getCameraPosition().zoom >= pref.getMinScaleVisiblity(layer.getName());
				if (show && showScale) {
					if (visibleRegion != null) {
						// The filter box runs from the southwest to the northeast corner of the
						// visible bounds; with a null region the layer keeps its previous filter.
						LatLng left = visibleRegion.latLngBounds.southwest;
						LatLng right = visibleRegion.latLngBounds.northeast;
						layer.setSpatialFilter(left.latitude, left.longitude, right.latitude,
						                       right.longitude);
					}
					// With no features in the filter nothing is drawn, and deleteFeatures below
					// then removes every shape of the layer because the id list is empty.
					if (layer.getFeatureCount() > 0) {
						if (result && addFeatures(i, pref, visibleFeatures)) {
							result = true;
						} else {
							result = false;
						}
					}
					deleteFeatures(features, visibleFeatures);
					// Cleared so the next layer starts with an empty id list.
					visibleFeatures.clear();
				} else {
					deleteFeatures(features, visibleFeatures);
				}
			}
		}
		if (!result) { // search not completed. Continue later
			// A layer that ran out of time reschedules the whole sync in 500 ms.
			mSyncHandler.postDelayed(mSyncRunnable, 500);
		}
	}

	/**
	 * Adds each layer with a known geometry type and pairs it with the background or normal
	 * preference at the same index. Polygon layers are inserted at mLastPolygon instead of at the
	 * end, so loading line layer A and then polygon layers P1 and P2 gives [P1, P2, A]. Each layer
	 * also gets a feature map sized to its feature count, with a minimum of 5.
	 */
	private void loadLayers(GisData data, boolean toBottom) {
		if (data != null && data.isOpen()) {
			int layers = data.getLayerCount();
			for (int i=0; i<layers; i++) {
				GisData.GisLayer layer = data.getLayer(i);
				int type = layer.getGeometryType();
				if (type != -1) {
					long index = mLayers.size();
					if (type == 3) { // polygons go below other layers
						index = mLastPolygon++;
					}
					mLayers.add((int)index, layer);
					mPreferenceLinks.add((int)index, toBottom ? mBckgPref : mNormalPref);
					int count = Math.max((int) layer.getFeatureCount(), 5);
					mFeaturesView.add(new HashMap<Long, Object>(count));
				}
			}
		}
	}

	/**
	 * The scale bar needs the zoom and the latitude of the camera target.
	 */
	private void updateScaleView() {
		if (mMap != null && mScaleBar != null) {
			CameraPosition pos = mMap.getCameraPosition();
			mScaleBar.update(pos.zoom, pos.target.latitude);
		}
	}

	/**
	 * Initialize map view
	 * @param map Map handler
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		// Stored listeners are attached here because the map did not exist when they were set.
		mMap = map;
		Context context = mHost.get();
		if (mOnMapClickListener != null) {
			mMap.setOnMapClickListener(mOnMapClickListener);
		}
		if (mOnMarkerClickListener != null) {
			mMap.setOnMarkerClickListener(mOnMarkerClickListener);
		}
		mMap.setOnCameraIdleListener(this);
		mMap.setOnCameraMoveListener(this);
		mMap.setMyLocationEnabled(true);
		UiSettings settings = mMap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(true);
		// Restore camera position
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The map type is a string preference whose default "1" is GoogleMap.MAP_TYPE_NORMAL; a
		// value that is not a number throws NumberFormatException.
		int mapType = Integer.parseInt(pref.getString("map_type", "1"));
		mMap.setMapType(mapType);
		// stop saves the coordinates as raw double bits in long preferences, so they are decoded
		// with longBitsToDouble.
		double latitude = Double.longBitsToDouble(pref.getLong("cameraLatitude", 0));
		double longitude = Double.longBitsToDouble(pref.getLong("cameraLongitude", 0));
		float zoom = pref.getFloat("cameraZoom", 0);
		// A marker set before the map was ready takes priority over the saved position, and the
		// saved zoom is kept.
		CameraUpdate location = CameraUpdateFactory.
			newLatLngZoom(mMarkerLatLng==null ? new LatLng(latitude, longitude) : mMarkerLatLng,
			              zoom);
		mMap.animateCamera(location); // move to the last viewed position

		mLinearUnits = new LinearUnits(context);
		Activity activity = mHost.get();
		if (activity != null) {
			mScaleBar = (MapScaleBar) activity.findViewById(R.id.scale_bar);
			setScaleBarMapType(mapType);
			updateScaleView();
		}
		setScaleBarUnits();

		// Draws all loaded layers, overlays and KML files now that the map exists.
		syncView();
		if (mMarkerLatLng != null) {
			mMarker = mMap.addMarker(new MarkerOptions().position(mMarkerLatLng)
				                                        .icon(BitmapDescriptorFactory.
					                                              fromResource(R.drawable.ic_finish)));
			mMarkerLatLng = null;
		}
	}

	/**
	 * Save mouse/tap location
	 * @param event Motion event
	 */
	public void onTouch(MotionEvent event) {
		// Unlike the detector listener, this does not check mMap, so it must only be called after
		// onMapReady.
		mLastHitPos = mMap.getProjection().fromScreenLocation(new Point((int) event.getX(),
		                                                                (int) event.getY()));
	}

	/**
	 * Move camera to the specific location. Animated.
	 * @param lat Latitude
	 * @param lon Longitude
	 */
	public void moveCamera(double lat, double lon) {
		// Compares the squared pixel distance with 32 squared to avoid a square root. A shift of
		// 20 by 25 pixels gives 400 + 625 = 1025, just over 1024, so the camera moves. Zoom, tilt
		// and bearing are kept.
		if (mMap != null) {
			CameraPosition pos = mMap.getCameraPosition();
			Point curPoint = mMap.getProjection().toScreenLocation(pos.target);
			Point newPoint = mMap.getProjection().toScreenLocation(new LatLng(lat, lon));
			// do not do relocation if distance less than 32 pixels
			int distance = (curPoint.x-newPoint.x)*(curPoint.x-newPoint.x) +
				           (curPoint.y-newPoint.y)*(curPoint.y-newPoint.y);
			if (distance > 32*32) {
				CameraPosition.Builder posBuilder = new CameraPosition.Builder()
					                                    .target(new LatLng(lat, lon))
					                                    .zoom(pos.zoom)
					                                    .tilt(pos.tilt)
					                                    .bearing(pos.bearing);
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(posBuilder.build()));
			}
		}
	}

	/**
	 * Save camera position
	 */
	public void stop() {
		// Saves the camera target and zoom with apply, which writes to disk in the background;
		// onMapReady reads them back.
		Context context = mHost.get();
		if (context != null && mMap != null) {
			// Save camera position
			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
			CameraPosition pos = mMap.getCameraPosition();
			pref.putLong("cameraLatitude", Double.doubleToRawLongBits(pos.target.latitude));
			pref.putLong("cameraLongitude", Double.doubleToRawLongBits(pos.target.longitude));
			pref.putFloat("cameraZoom", pos.zoom);
			pref.apply();
		}
	}

	/**
	 * Resets all per-layer lists and mLastPolygon together so their indexes stay paired. KML
	 * layers are removed explicitly. mMap.clear removes markers, shapes and tile overlays, so
	 * mOverlays is only emptied here.
	 */
	private void clearView() {
		mLayers.clear();
		mPreferenceLinks.clear();
		mFeaturesView.clear();
		mLastPolygon = 0;
		for (Map.Entry<String, KmlLayer> entry: mKmls.entrySet()) {
			entry.getValue().removeLayerFromMap();
		}
		mKmls.clear();
		mOverlays.clear();
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
		if (mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}
		if (mMap != null) {
			mMap.clear();
		}
	}

	/**
	 * The data set has changed. Update view.
	 * @param data Data set
	 */
	public void dataChanged(GisData data) {
		// The main data is loaded before the background data, so within the polygon group and
		// within the rest the main layers come first. The previous background data is closed
		// before a new BackgroundMap replaces it. Clearing mIsNonSpatialSynced makes the next
		// addFeatures draw the non-indexed layers again.
		clearView();
		if (data != null) {
			loadLayers(data, false); // main map
		}
		mIsNonSpatialSynced = false;
		//initialize background maps
		if (mBackgroundMap != null && mBackgroundMap.getData() != null) {
			mBackgroundMap.getData().close();
		}
		mBackgroundMap = new BackgroundMap(mContext);
		if (mBackgroundMap.getData() != null) {
			loadLayers(mBackgroundMap.getData(), true);
		}
		syncView();
	}

	/**
	 * Does nothing until the map is ready; onMapReady calls it at that point.
	 */
	private void syncView() {
		if (mMap != null) {
			syncFeatures(mMap.getProjection().getVisibleRegion());
			addFeatures();
			syncOverlays();
			syncKmls();
		}
	}

	private void setScaleBarMapType(int mapType) {
		// Hybrid and satellite maps get the satellite style of the scale bar, and all other types
		// get the normal style.
		if (mapType == GoogleMap.MAP_TYPE_HYBRID || mapType == GoogleMap.MAP_TYPE_SATELLITE) {
			mScaleBar.setSatelliteMap();
		} else {
			mScaleBar.setNormalMap();
		}
	}

	private void setScaleBarUnits() {
			Context context = mHost.get();
		if (context != null && mMap != null && mScaleBar != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int current = Integer.parseInt(pref.getString("l_units", "0"));
			// The scale bar is only changed when the stored unit differs from the one last
			// applied: 0 is metric and any other value is imperial.
			if (mLinearUnits != null && mLinearUnits.get() != current) {
				if (current == 0) { // metric
					mScaleBar.setIsMiles(false);
				} else { // imperial
					mScaleBar.setIsMiles(true);
				}
				mLinearUnits.set(current);
			}
		}
	}

	/**
	 * Resume map view
	 */
	public void resume() {
		// Reapplies the map type and units from the preferences, then redraws features for the
		// current view.
		Context context = mHost.get();
		// Sync map type
		if (context != null && mMap != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			Integer mapType = Integer.parseInt(pref.getString("map_type", "1"));
			mMap.setMapType(mapType);
			if (mScaleBar != null) {
				setScaleBarMapType(mapType);
			}
		}
		setScaleBarUnits();
		resyncFeatures();

	}

	/**
	 * Sync background maps
	 */
	public void syncOverlays() {
		// Adds a tile overlay for each visible raster layer that has none yet, then removes
		// overlays whose layer is gone or hidden; overlays are keyed by layer name. Runtime
		// exceptions are logged and end the sync.
		try {
			Context context = mHost.get();
			if (context == null || mBackgroundMap == null) {
				return;
			}
			String[] nativeLayers = mBackgroundMap.getRasterLayers();
			// With no raster layers, all current overlays are removed.
			if (nativeLayers == null || nativeLayers.length == 0) {
				clearOverlays();
				return;
			}
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			Set<String> overlaysName = mOverlays.keySet();
			for (String name : nativeLayers) {
				if (!overlaysName.contains(name) && mBckgPref.isVisible(name)) {
					GDALProvider provider = new GDALProvider(name, metrics);
					TileOverlay overlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
					mOverlays.put(name, overlay);
				}
			}
			List<String> nativeOverlays = Arrays.asList(nativeLayers);
			// delete invisible overlays
			for (Iterator<Map.Entry<String, TileOverlay>> it = mOverlays.entrySet().iterator();
			     it.hasNext(); ) {
				Map.Entry<String, TileOverlay> item = it.next();
				String name = item.getKey();
				if (!nativeOverlays.contains(name) || !mBckgPref.isVisible(name)) {
					item.getValue().remove();
					it.remove();
				}
			}
		} catch (RuntimeException e) {
			Log.d("MMField", e.toString());
		}
	}

	private void clearOverlays() {
		for (String overlay: mOverlays.keySet()) {
			mOverlays.get(overlay).remove();
		}
		mOverlays.clear();
	}

	/**
	 * Read and parse errors are caught here, so null comes back when parsing fails, and a layer
	 * object can come back if only adding it to the map failed. The declared checked exceptions do
	 * not escape this method.
	 */
	private KmlLayer loadKml(String name, Context context) throws IOException, XmlPullParserException {
		KmlLayer layer = null;
		try (InputStream inputstream = new FileInputStream(name)) {
			layer = new KmlLayer(mMap, inputstream, context);
			layer.addLayerToMap();
		} catch (IOException | XmlPullParserException e) {
			// return whatever has been loaded so far
		}
		return layer;
	}

	/**
	 * Works like syncOverlays for KML files keyed by absolute path: visible files not yet loaded
	 * are added, and loaded files that are gone or hidden are taken off the map.
	 */
	private void syncKmls() {
		Context context = mHost.get();
		if (context == null || mBackgroundMap == null)
			return;
		File[] files = mBackgroundMap.getKmls();
		if (files == null || files.length == 0) {
			removeKmls();
			return;
		}
		for (File file: files) {
			if (!mKmls.keySet().contains(file.getAbsolutePath())) {
				if (mBckgPref.isVisible(file.getAbsolutePath())) {
					try {
						KmlLayer layer = loadKml(file.getAbsolutePath(), context);
						if (layer != null) {
							mKmls.put(file.getAbsolutePath(), layer);
						}
					} catch (IOException | XmlPullParserException e) {

					}
				}
			}
		}
		// Remove invisible layers
		List<String> fileNames = new ArrayList<>();
		for (File file: files) {
			fileNames.add(file.getAbsolutePath());
		}
		for (Iterator<Map.Entry<String, KmlLayer>> it = mKmls.entrySet().iterator();
		     it.hasNext(); ) {
			Map.Entry<String, KmlLayer> item = it.next();
			String fileName = item.getKey();
			KmlLayer layer = item.getValue();
			if (!fileNames.contains(fileName) || // File was removed
			    !mBckgPref.isVisible(fileName)) { // File is invisible
				layer.removeLayerFromMap();
				it.remove();
			}
		}
	}

	private void removeKmls() {
		// Also reached from syncKmls when the background map lists no KML files.
		if (mKmls == null || mKmls.isEmpty()) {
			return;
		}
		for (Map.Entry<String, KmlLayer> entry: mKmls.entrySet()) {
			entry.getValue().removeLayerFromMap();
		}
		mKmls.clear();
	}

	/**
	 * Hide hit marker
	 */
	public void pause() {
		// Only the hit marker is removed; features and overlays stay on the map.
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
	}

	/**
	 * Clean up map view and close background maps
	 */
	public void close() {
		// Closes the background data after the view is cleared. mBackgroundMap is set to null, so
		// syncOverlays and syncKmls return early until dataChanged creates a new one.
		clearView();
		clearOverlays();
		removeKmls();
		if (mBackgroundMap != null && mBackgroundMap.getData() != null) {
			mBackgroundMap.getData().close();
		}
		mBackgroundMap = null;
	}

	private void resyncFeatures() {
		// Run by mSyncRunnable and by resume; unlike onCameraIdle, it also carries on drawing the
		// layers without a spatial index.
		if (mMap != null && mLayers != null && !mLayers.isEmpty()) {
			syncFeatures(mMap.getProjection().getVisibleRegion());
			addFeatures();
		}
	}

	/**
	 * @see GoogleMap.OnCameraIdleListener#onCameraIdle
	 */
	@Override
	public void onCameraIdle() {
		// Only indexed layers depend on the visible region, so only those are synced when the
		// camera stops; the scale bar is updated even when there are no layers.
		if (mMap != null && mLayers != null && !mLayers.isEmpty()) {
			syncFeatures(mMap.getProjection().getVisibleRegion());
		}
		updateScaleView();
	}

	/**
	 * @see GoogleMap.OnCameraMoveListener#onCameraMove
	 */
	@Override
	public void onCameraMove() {
		// Called repeatedly while the camera moves; only the scale bar follows, and features wait
		// for onCameraIdle.
		updateScaleView();
	}

	private void removeHitMarker() {
		if (mHitMarker != null) {
			mHitMarker.remove();
			mHitMarker = null;
		}
	}

	/**
	 * Returns the index of the first layer with the same name that is not a GisOgr.Layer, or -1.
	 */
	private int getLayerIndex(GisData.GisLayer layer) {
		String layerName = layer.getName();
		for (int i=0; i<mLayers.size(); i++) { // should match name and not be a GisOgr layer
			GisData.GisLayer l = mLayers.get(i);
			if (!(l instanceof GisOgr.Layer) && layerName.equals(l.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first layer with the same name, of any kind, or -1.
	 */
	private int getLayerViewIndex(GisData.GisLayer layer) {
		String layerName = layer.getName();
		for (int i=0; i<mLayers.size(); i++) {
			GisData.GisLayer lay = mLayers.get(i);
			if (layerName.equals(lay.getName())) {
				return i;
			}
		}
		return -1;
	}

	private WeakReference<Activity> mHost;

	/**
	 * Remove feature from the map
	 * @param layer Source layer
	 * @param featureId Feature identifier
	 */
	public void deleteFeature(GisData.GisLayer layer, long featureId) {
		// Matches the layer by reference, not by name, and acts on the first match only. An id
		// that was never drawn maps to null, which deleteFeature ignores. The hit marker is
		// removed as well.
		for (int index = 0; index < mLayers.size(); index++) {
			if (layer == mLayers.get(index)) {
				Map<Long, Object> features = mFeaturesView.get(index);
				deleteFeature(features.get(featureId));
				features.remove(featureId);
				removeHitMarker();
				break;
			}
		}
	}
}
