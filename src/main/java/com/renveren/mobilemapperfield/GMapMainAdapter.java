/*
 * Drives the main field map on top of the shared base adapter. It turns taps on the map, markers,
 * lines and polygons into FeatureClickListener calls, and shows a text info window for each hit,
 * built from feature attributes and CoordinateSystem formatting. A single invisible hit marker
 * carries a Tag naming the layer and feature, and getInfoContents reads that Tag back when
 * showInfoWindow fires. Features being recorded are drawn as temporary polylines keyed by layer
 * and feature; updateActiveFeature grows them and replaceCurrentLine drops them. GNSS fixes enter
 * through onNewPos and reach the my-location layer through a private LocationSource.
 */
package com.renveren.mobilemapperfield;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.renveren.mobilemapperfield.GisData.GisLayer;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisGeometry;
import com.renveren.mobilemapperfield.GisData.GisLayer.GisFeature.GisPoint;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own info window adapter and my-location button listener; onMapReady installs both.
 */
public class GMapMainAdapter extends GMapBasicAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnMyLocationButtonClickListener {

    private static final String TAG = "GMapMainAdapter";
    
    /**
     * Created in the constructor and installed as the map's location source, so the map's position
     * comes from the fixes passed to onNewPos.
     */
    private PosSource mPosSource = null;
    /**
     * True while mPosSource is set as the map's location source; it lets resume reinstall the
     * source after close removed it.
     */
    private boolean mIsCustomPos = false;
    
    /**
     * Map position of the most recent touch, written by the touch detector and by onMapClick.
     * Polyline and polygon clicks carry no position, so their info window is anchored here.
     */
    private LatLng mLastHitPos;
    
    /**
     * One reusable, fully transparent marker whose info window shows the properties of whatever
     * was hit. It is created on first use and removed on pause or on feature deletion.
     */
    private Marker mHitMarker;
    /**
     * Temporary lines of features being recorded, keyed by getFeatureKey so that equal feature ids
     * in different layers do not collide.
     */
    private HashMap<Long,Polyline> mCurrentLineMap = new HashMap<>();
    private int mCurrentFeatureGeometry = -1;
    
    /**
     * Supplies the position, length and area formatting used for info window text. While none is
     * set, getInfoContents returns null.
     */
    interface CoordinateSystem {
    	
    	boolean isGeographic();
    	String getFormattedPos(String coordString, String posFormatString, double latitude, double longitude, double height);
    	String getFormattedPos3D(String coordStringWOZ, String coordStringWithZ, double latitude, double longitude, double height);
    	
    	String getPosFormatStr();
    	String getPosFormatStr3D();
    	String getPosGeoFormatStr3D();
    	
    	String formatLinear(double length_m);
    	String formatArea(double area_sm);
    	
    }

    /**
     * Receives selection results. followPosition(false) is sent whenever the user touches the map,
     * and followPosition(true) when the my-location button is pressed.
     */
    interface FeatureClickListener {
        void onFeatureSelected(GisLayer layer, long id);
        void onVertexSelected(GisLayer layer, long id, long vertex);
        void followPosition(boolean follow);
    }

    private CoordinateSystem mCoordinateSystem;
    private FeatureClickListener mFeatureClickListener;
    /**
     * Held weakly so the adapter does not keep a finished activity alive; it is used only as the
     * TextView context in getInfoContents.
     */
    WeakReference<Activity> mActivity;

    private FeatureClicker mInternalClickListener;

    GMapMainAdapter(Activity activity) {
        super(activity);        
        mActivity = new WeakReference<Activity>(activity);
        mPosSource = new PosSource();
        // The screen point is projected to map coordinates for later polyline and polygon hits,
        // and position following is switched off. Returning false leaves the touch unconsumed, so
        // the map still handles it.
        activity.findViewById(R.id.map_touch_detector).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mapView() != null) {
                    mLastHitPos = mapView().getProjection().fromScreenLocation(new Point(
                            (int) motionEvent.getX(),
                            (int) motionEvent.getY()));
                }
                if (mFeatureClickListener != null) {
                    mFeatureClickListener.followPosition(false);
                }
                return false;
            }
        });
    }

    @Override
    public boolean onMyLocationButtonClick() {
        if (mFeatureClickListener != null) {
            mFeatureClickListener.followPosition(true);
        }
        return false;
    }

    /**
     * Created only while a FeatureClickListener is set, which is why its callbacks call
     * mFeatureClickListener without a null check.
     */
    private class FeatureClicker implements GoogleMap.OnPolylineClickListener,
            GoogleMap.OnPolygonClickListener,
            GoogleMap.OnMarkerClickListener,
            GoogleMap.OnMapClickListener {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map clears the selection and opens the hit marker at the tapped point
            // with layer and feature -1, so its window shows only the formatted coordinates.
            mLastHitPos = latLng;
            mFeatureClickListener.followPosition(false);
            mFeatureClickListener.onFeatureSelected(null, -1L);
            GMapMainAdapter.this.showFeatureProperties(-1, -1L, mLastHitPos, false);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Vertex markers carry a vertex id of 0 or more and go to onVertexSelected; other
            // tagged markers select their feature, and a layer id of -1 passes a null layer.
            // Returning false lets the map also run its default marker behaviour.
            Tag tag = (Tag) marker.getTag();
            if (tag != null) {
                GisLayer layer = null;
                if ((int) tag.mLayerId > -1) {
                    layer = mLayers.get((int)tag.mLayerId);
                }
                if (tag.mVertexId > -1L) {
                    mFeatureClickListener.onVertexSelected(layer, tag.mFeatureId, tag.mVertexId);
                } else {
                    mFeatureClickListener.onFeatureSelected(layer, tag.mFeatureId);
                }
            }
            return false;
        }

        @Override
        public void onPolygonClick(Polygon polygon) {
            showFeatureProperties((Tag) polygon.getTag());
        }

        @Override
        public void onPolylineClick(Polyline polyline) {
            showFeatureProperties((Tag) polyline.getTag());
        }

        /**
         * Untagged shapes are ignored. Tagged ones open the hit marker at mLastHitPos, because
         * shape clicks carry no position; the feature id is narrowed to int here.
         */
        void showFeatureProperties(Tag tag) {
            if (tag != null) {
                GMapMainAdapter.this.showFeatureProperties((int) tag.mLayerId, (int) tag.mFeatureId, mLastHitPos, false);
            }
        }
    }

    /**
     * Registers the same FeatureClicker for all four click types, or null for all of them when no
     * listener is set, which detaches the map's click handling.
     */
    private void setClicker(GoogleMap mapView) {
        if (mFeatureClickListener == null) {
            mInternalClickListener = null;
        }else if (mInternalClickListener == null) {
            mInternalClickListener = new FeatureClicker();
        }
        mapView.setOnMarkerClickListener(mInternalClickListener);
        mapView.setOnPolylineClickListener(mInternalClickListener);
        mapView.setOnPolygonClickListener(mInternalClickListener);
        mapView.setOnMapClickListener(mInternalClickListener);
    }

    /**
     * May be called before the map exists; in that case onMapReady installs the clicker later.
     */
    void setFeatureClickListener(FeatureClickListener listener) {
        mFeatureClickListener = listener;
        GoogleMap mapView = mapView();
        if (mapView != null) {
            setClicker(mapView);
        }
    }

    void setCoordinateSystem(CoordinateSystem coordinateSystem) {
    	mCoordinateSystem = coordinateSystem;
    }
    
    /**
     * Forwards the fix to the map through PosSource and turns the my-location layer back on if it
     * had been switched off.
     */
    void onNewPos(Location loc) {
        mPosSource.onNewLocation(loc);
        if (mapView() != null && !mapView().isMyLocationEnabled()) {
            mapView().setMyLocationEnabled(true);
        }
    }

    /**
     * Hides the position dot until the next onNewPos turns the layer on again.
     */
    void onPosLost() {
        if (mapView() != null) {
            mapView().setMyLocationEnabled(false);
        }
    }

    private void removeHitMarker() {
        if (mHitMarker != null) {
            mHitMarker.remove();
            mHitMarker = null;
        }
    }

    /**
     * Called once per recorded point. The first call for a layer and feature pair creates the
     * temporary line and tags it so that clicks on it show the feature; later calls append the
     * point. A vertexId below 0 adds no vertex marker.
     */
    public void updateActiveFeature(GisLayer layer, long featureId, long vertexId, double latitude, double longitude) {
        int layerIdx = getLayerIndex(layer);
        Polyline line = mCurrentLineMap.get(getFeatureKey(layerIdx, featureId));

        if (line == null) {
            line = createActivePolyline(layer, featureId, mCurrentFeatureGeometry, latitude, longitude);
            line.setTag(new Tag(layerIdx, featureId));
            mCurrentLineMap.put(getFeatureKey(layerIdx, featureId), line);
        } else {
            // The extended list is passed back through setPoints so that the map redraws the line.
            List<LatLng> points = line.getPoints();
            points.add(new LatLng(latitude, longitude));
            line.setPoints(points);
        }
        if (vertexId >= 0L) {
            addVertex(layerIdx, featureId, vertexId, latitude, longitude);
        }
    }

    public void addVertex(GisLayer layer, long featureId, long vertexId, double latitude, double longitude) {
        addVertex(getLayerIndex(layer), featureId, vertexId, latitude, longitude);
    }

    /**
     * Vertex markers are drawn fully transparent. The tag's vertex id routes a click to
     * onVertexSelected, and getInfoContents returns null for them, so the map's default window
     * shows the title. Nothing is added if the context is gone or the map is not ready.
     */
    private void addVertex(int layerIdx, long featureId, long vertexId, double latitude, double longitude) {
        Context context = mContext.get();
        if (context != null && mapView() != null) {
            String title = context.getString(R.string.title_delete_or_replace_vertex);
            MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title);
            Marker m = mapView().addMarker(marker);
            m.setAlpha(0f);
            // Anchors the info window at the bottom centre of the marker image, so it points at
            // the vertex position itself.
            m.setInfoWindowAnchor(0.5f, 1f);
            Tag tag = new Tag(layerIdx, featureId, vertexId);
            m.setTag(tag);
        }
    }

    @Override
    public void onMapReady(GoogleMap mapView) {
        super.onMapReady(mapView);
        // The clicker is installed here only when a listener was set before the map was ready and
        // no clicker exists yet.
        if (mFeatureClickListener != null && mInternalClickListener == null) {
            setClicker(mapView);
        }
        moveToLastKnownPos();
        mapView.setLocationSource(mPosSource);
        // Records that the custom location source is in place, so close knows to detach it.
        mIsCustomPos = (mPosSource != null);
        mapView.setInfoWindowAdapter(this);
        mapView.setOnMyLocationButtonClickListener(this);
    }

    /**
     * Uses the first layer with the given name. With no match, both layer and feature become -1,
     * so only the coordinates of location are shown.
     */
    public void showFeatureProperties(String layerName, long featureId, LatLng location, boolean trueTop) {
        int layerIdx = -1;
        for (int i=0; i< mLayers.size(); i++) {
            String name = mLayers.get(i).getName();
            if (layerName.equals(name)) {
                layerIdx = i;
                break;
            }
        }
        showFeatureProperties(layerIdx, layerIdx > -1 ? featureId : -1L, location, trueTop);
    }

    @Override
    public View getInfoContents(Marker marker) {
        Context context = mContext.get();
    	if ((context == null) || (mCoordinateSystem == null)) {
    		return null;
    	}
        Tag tag = (Tag)marker.getTag();
        if (tag == null) {
            return null;
        }
        if (tag.mVertexId > -1L) {
            return null; //Replacement marker for a vertex
        }
        String label = null;
        String address = null;

        Activity activity = mActivity.get();
        TextView info = new TextView(activity != null ? activity : context);
        info.setGravity(Gravity.START);
        if (tag.mFeatureId == -1L) {
        	label = "";
        	if (!mCoordinateSystem.isGeographic()) {
        		info.setGravity(Gravity.END);
        	}
        }else {
            label = getFeatureContent((int)tag.mLayerId, (int)tag.mFeatureId);
            label += '\n';
            address = getFeaturePositionText((int)tag.mLayerId, (int)tag.mFeatureId);
        }
        String text = label;
        if (address == null) {
            LatLng pos = marker.getPosition();
            // Formats the marker's position with a height of 0, passing a format that puts a line
            // break between two values.
            text += mCoordinateSystem.getFormattedPos("%s\n%s", mCoordinateSystem.getPosFormatStr(), pos.latitude, pos.longitude, 0.0);
        }else {
            text += address;
        }
        info.setText(text);
        return info;
    }

    /**
     * Tells the listener about a real layer hit, moves the single hit marker to position (creating
     * it on first use) and opens its window. The camera moves only for feature hits, not for map
     * taps, and trueTop anchors the window at the top edge of the marker image instead of the
     * bottom.
     */
    private void showFeatureProperties(int layerIdx, long featureId, LatLng position, boolean trueTop) {
        if (layerIdx > -1) {
            mFeatureClickListener.onFeatureSelected(mLayers.get(layerIdx), featureId);
        }
        if (mHitMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.defaultMarker());
            mHitMarker = mapView().addMarker(markerOptions);
            mHitMarker.setAlpha(0f);
        }else {
            mHitMarker.setPosition(position);
        }
        if (layerIdx > -1) {
            moveCamera(mHitMarker.getPosition().latitude, mHitMarker.getPosition().longitude);
        }
        mHitMarker.setInfoWindowAnchor(0.5f, trueTop ? 0f : 1f);
        // getInfoContents reads this tag when the window is requested, so the tag must be set
        // before showInfoWindow.
        Tag tag = new Tag(layerIdx, featureId);
        mHitMarker.setTag(tag);
        mHitMarker.showInfoWindow();
    }

    /**
     * Once recording ends, redraws the feature through the base adapter's delete and add, then
     * removes the temporary line. The deleteFeature override also drops the hit marker, and
     * nothing happens when no temporary line exists for the pair.
     */
    public void replaceCurrentLine(GisLayer layer, long featureId) {
        int layerIdx = getLayerIndex(layer);
        Polyline line = mCurrentLineMap.get(getFeatureKey(layerIdx, featureId));
        if (line != null) {
            deleteFeature(layer, featureId);
            addFeature(layer, featureId);
            line.remove();
            mCurrentLineMap.remove(getFeatureKey(layerIdx, featureId));
        }
    }

    /**
     * Removes only the last point of the temporary line. A missing or empty line is left as it is,
     * and vertex markers are not touched.
     */
    public void deleteLastVertex(GisLayer layer, long featureId) {
        int layerIdx = getLayerIndex(layer);
        Polyline line = mCurrentLineMap.get(getFeatureKey(layerIdx, featureId));

        if (line != null) {
            List<LatLng> points = line.getPoints();
            int lastIndex = points.size() - 1;
            if (lastIndex >= 0) {
                points.remove(lastIndex);
                line.setPoints(points);
            }
        }
    }

    @Override
    void pause() {
        super.pause();
        // The next hit recreates the hit marker.
        removeHitMarker();
    }

    @Override
    void resume() {
        super.resume();
        // Reinstalls the position source after close detached it; the info window adapter is set
        // again on every resume.
        if (mPosSource != null && !mIsCustomPos && mapView() != null) {
            mapView().setLocationSource(mPosSource);
            mIsCustomPos = true;
        }
        GoogleMap googleMap = mapView();
        if (googleMap != null) {
            googleMap.setInfoWindowAdapter(this);
        }
    }

    @Override
    void close() {
        super.close();
    	// Clearing the listener below also unregisters all four click listeners through
    	// setClicker, provided the map still exists.
    	if (mIsCustomPos && mapView() != null) {
            mapView().setLocationSource(null);
    		mIsCustomPos = false;
    	}
    	setCoordinateSystem(null);
        setFeatureClickListener(null);
    }

    @Override
    public void clearView() {
        super.clearView();
        // These references are only dropped, not removed from the map; the next hit creates a
        // fresh marker and the next recorded point a fresh line.
        mHitMarker = null;
        mCurrentLineMap.clear();
    }

    @Override
    public void deleteFeature(GisLayer layer, long featureId) {
        super.deleteFeature(layer, featureId);
        removeHitMarker();
    }

    /**
     * Builds one "name: value" line per attribute, joined by line breaks with no trailing one. The
     * type code picks the getter: 1, 6, 7 and 8 read text, 2 numeric, 3 decimal, 4 date and 5
     * boolean, while other codes leave the value empty. With no context the result is empty, but
     * the feature is still closed.
     */
    private String getFeatureContent(int layerId, int featureId) {
        String result = "";

        GisLayer layer = mLayers.get(layerId);
        GisFeature feature = layer.getFeature(featureId);

        Context context = mContext.get();
        if (context != null) {
            int count = layer.getAttributeCount();
            for (int i = 0; i < count; i++) {
                result += layer.getAttributeName(i) + ": ";
                switch (layer.getAttributeType(i)) {
                    case 1:
                    case 6:
                    case 7:
                    case 8:
                        String txtAttr = feature.getAttributeTextValue(i);
                        if (txtAttr != null) {
                            result += feature.getAttributeTextValue(i);
                        }
                        break;
                    case 2:
                        result += feature.getAttributeNumericValue(i);
                        break;
                    case 3:
                        String attribName = layer.getAttributeName(i);
                        // Decimals are formatted by attribute name: hrms, vrms, length and
                        // perimeter go through formatLinear, area through formatArea, pdop gets
                        // one decimal (1.234 gives "1.2") and the rest six (1.5 gives "1.500000").
                        // The US locale keeps the decimal separator a point.
                        if (attribName.equals(context.getString(R.string.hrms)) ||
                                attribName.equals(context.getString(R.string.vrms)) ||
                                attribName.equals(context.getString(R.string.length)) ||
                                attribName.equals(context.getString(R.string.perimeter))) {
                        	result += mCoordinateSystem.formatLinear(feature.getAttributeDecimalValue(i));
                        }else if (attribName.equals(context.getString(R.string.area))) {
                        	result += mCoordinateSystem.formatArea(feature.getAttributeDecimalValue(i));
                        }else if (attribName.compareTo(context.getString(R.string.pdop)) == 0) {
                            result += String.format(Locale.US, "%.1f", feature.getAttributeDecimalValue(i));
                        }else {
                            result += String.format(Locale.US, "%f", feature.getAttributeDecimalValue(i));
                        }
                        break;
                    case 4:
                        // Uses the default locale's default date style; a null date leaves the
                        // value empty.
                        DateFormat df = DateFormat.getDateInstance();
                        Date d = feature.getAttributeDateValue(i);
                        if (d != null) {
                            result += df.format(d);
                        }
                        break;
                    case 5:
                        if (feature.getAttributeBooleanValue(i)) {
                            result += context.getString(R.string.yes);
                        } else {
                            result += context.getString(R.string.no);
                        }
                        break;
                }
                if (i < count - 1) {
                    result += '\n';
                }
            }
        }
        feature.close();
        return result;
    }

    /**
     * Returns a 3D position only for geometry type 1. A missing feature or geometry, any other
     * type, or no coordinate system gives null, and the caller then shows the marker position.
     * Geometry and feature are closed after reading.
     */
    private String getFeaturePositionText(int layerId, int featureId) {
        String result = null;
        GisLayer layer = mLayers.get(layerId);
        GisFeature feature = layer.getFeature(featureId);
        if (feature != null) {
            GisGeometry geom = feature.getGeometry();
            if (geom != null) {
                if (geom.getType() == 1) {
                    GisPoint p = geom.getFirstPoint();
                    if (mCoordinateSystem != null) {
                    	result = mCoordinateSystem.getFormattedPos3D(mCoordinateSystem.getPosGeoFormatStr3D(), 
                    												 mCoordinateSystem.getPosFormatStr3D(), 
                    												 p.getLatitude(), p.getLongitude(), p.getAltitude());
                    }
                }
                geom.close();
            }
            feature.close();
        }
        return result;
    }

    /**
     * The layer index goes into the high 32 bits and the feature id into the low bits, so keys of
     * different layers stay distinct for any feature id below 2^32.
     */
    private long getFeatureKey(int layerIdx, long featureId) {
        // Example: layer 2 with feature 5 gives 2 × 2^32 + 5 = 8589934597.
        return (((long) layerIdx << 32) + featureId);
    }

    /**
     * Bridges GNSS fixes to the map. The map hands over its listener in activate and withdraws it
     * in deactivate, and fixes that arrive while no listener is held are dropped.
     */
    private static class PosSource implements LocationSource {

        LocationSource.OnLocationChangedListener mListener;

        @Override
        public void activate(OnLocationChangedListener listener) {
            mListener = listener;
        }

        @Override
        public void deactivate() {
            mListener = null;
        }

        void onNewLocation(Location location) {
            if (mListener != null) {
                mListener.onLocationChanged(location);
            }
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
