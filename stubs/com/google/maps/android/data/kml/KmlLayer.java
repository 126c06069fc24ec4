// Stand-in for the Maps SDK utility class com.google.maps.android.data.kml.KmlLayer (android-maps-utils is not on Maven Central).
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A KML document shown on a map. The Placemarks' geometries are read when the layer is made (also
 * inside MultiGeometry): a Point becomes a marker titled with the Placemark name, a LineString a
 * polyline, a Polygon a polygon of its outer boundary. Styles are not read: the objects get the
 * map's default look.
 */
public class KmlLayer {
    private final GoogleMap mMap;
    private final List<Placemark> mPlacemarks = new ArrayList<>();
    private final List<Object> mOnMap = new ArrayList<>();

    private static final class Placemark {
        String mName;
        final List<LatLng> mPoints = new ArrayList<>();
        final List<List<LatLng>> mLines = new ArrayList<>();
        final List<List<LatLng>> mPolygons = new ArrayList<>();
    }

    /**
     * The Context argument is not used in this stub, unlike the library's KmlLayer, which hands it
     * on to the renderer that draws the layer.
     */
    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        mMap = map;
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(stream, null);
        parse(parser);
    }

    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        Placemark placemark = null;
        int placemarkDepth = 0;
        // The geometry whose coordinates are being read, and for a Polygon whether the reader is
        // inside its outer boundary.
        String geometry = null;
        boolean outerBoundary = false;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // Only Placemarks are read here, so GroundOverlay elements are skipped, unlike the
                // library's layer, which adds them to the map as ground overlays.
                if ("Placemark".equals(tag)) {
                    placemark = new Placemark();
                    placemarkDepth = parser.getDepth();
                } else if (placemark != null) {
                    if ("name".equals(tag) && parser.getDepth() == placemarkDepth + 1) {
                        placemark.mName = parser.nextText().trim();
                    } else if ("Point".equals(tag) || "LineString".equals(tag) || "Polygon".equals(tag)) {
                        geometry = tag;
                    } else if ("outerBoundaryIs".equals(tag)) {
                        outerBoundary = true;
                    } else if ("coordinates".equals(tag) && geometry != null) {
                        List<LatLng> coordinates = parseCoordinates(parser.nextText());
                        if ("Point".equals(geometry)) {
                            if (!coordinates.isEmpty()) {
                                placemark.mPoints.add(coordinates.get(0));
                            }
                        } else if ("LineString".equals(geometry)) {
                            placemark.mLines.add(coordinates);
                        } else if (outerBoundary) {
                            // Coordinates read inside innerBoundaryIs are dropped because
                            // outerBoundary is false there, so polygons get no holes in this stub,
                            // unlike the library, which draws inner boundaries as holes.
                            placemark.mPolygons.add(coordinates);
                        }
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("Placemark".equals(tag) && placemark != null) {
                    mPlacemarks.add(placemark);
                    placemark = null;
                } else if ("Point".equals(tag) || "LineString".equals(tag) || "Polygon".equals(tag)) {
                    geometry = null;
                } else if ("outerBoundaryIs".equals(tag)) {
                    outerBoundary = false;
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads KML coordinates: tuples "lon,lat[,alt]" separated by white space.
     */
    private static List<LatLng> parseCoordinates(String text) {
        List<LatLng> points = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            if (parts.length >= 2) {
                double longitude = Double.parseDouble(parts[0].trim());
                double latitude = Double.parseDouble(parts[1].trim());
                points.add(new LatLng(latitude, longitude));
            }
        }
        return points;
    }

    /** Adds the layer's Placemarks to the map. */
    public void addLayerToMap() {
        for (Placemark placemark : mPlacemarks) {
            for (LatLng point : placemark.mPoints) {
                mOnMap.add(mMap.addMarker(new MarkerOptions().position(point).title(placemark.mName)));
            }
            for (List<LatLng> line : placemark.mLines) {
                mOnMap.add(mMap.addPolyline(new PolylineOptions().addAll(line)));
            }
            for (List<LatLng> outline : placemark.mPolygons) {
                mOnMap.add(mMap.addPolygon(new PolygonOptions().add(outline.toArray(new LatLng[0]))));
            }
        }
    }

    /** Removes from the map what addLayerToMap added. */
    public void removeLayerFromMap() {
        for (Object object : mOnMap) {
            if (object instanceof Marker) {
                ((Marker) object).remove();
            } else if (object instanceof Polyline) {
                ((Polyline) object).remove();
            } else if (object instanceof Polygon) {
                ((Polygon) object).remove();
            }
        }
        mOnMap.clear();
    }
}
