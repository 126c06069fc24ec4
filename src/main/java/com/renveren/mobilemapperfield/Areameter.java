/*
 * Accumulates a path of latitude/longitude vertices in degrees, one step call per vertex, and
 * keeps running results in meters. These are the open path length, the area and perimeter of the
 * polygon closed back to the first vertex, and the length of that closing segment. Segment lengths
 * use a flat approximation on a sphere of radius RAD2M, with longitude differences scaled by the
 * cosine of the mid-latitude. Area is a trapezoid sum of mid-latitude times longitude step in
 * square radians, rescaled at every step. Call reset before starting a new shape.
 */
package com.renveren.mobilemapperfield;

public class Areameter
{
    private static final double PI = Math.PI;
    private static final double TWOPI = 2.0 * PI;
    private static final double DEGTORAD = Math.PI / 180.0;
    private static final double RAD2M = 6371000.0;              // Radians to meters

    private boolean computing_area;
    private double closed_area, closed_perimeter, closure_dist, open_area_radsq, open_perimeter;
    private double start_area_lat, start_area_lon, last_area_lat, last_area_lon, min_area_lat, max_area_lat;

    public Areameter()
    {
        reset();
    }

    public double getArea()         { return closed_area;       }
    public double getPerimeter()    { return closed_perimeter;  }
    public double getLength()       { return open_perimeter;    }
    public double getClosureDist()  { return closure_dist;      }

    public void reset() {
        computing_area      = false;
        closed_area         = 0.0;
        closure_dist        = 0.0;
        closed_perimeter    = 0.0;
        open_area_radsq     = 0.0;
        open_perimeter      = 0.0;
        start_area_lat      = 0.0;
        start_area_lon      = 0.0;
        last_area_lat       = 0.0;
        last_area_lon       = 0.0;
        min_area_lat        = 0.0;
        max_area_lat        = 0.0;
    }

    /**
     * Step through data computing area, etc.
     * @param thelat - Last latitude in degrees.
     * @param thelon - Last longitude in degrees.
     * The results may be retrieved with getArea(), getPerimeter(), getLength(), 
     * and getClosureDist() in meters.
     */
    public void step(double thelat, double thelon) {
        double areasiz, diflon, h, midlat, steplon, lat, lon;
        double distlat, distlon;

        lat = thelat * DEGTORAD;
        lon = thelon * DEGTORAD;

        // The first vertex after reset only records the start point and latitude range; every
        // result stays 0 until a second vertex arrives.
        if (computing_area) {

            midlat  = ((last_area_lat + lat) * 0.5);
            steplon = (lon - last_area_lon);

            // Wraps the step into -π..π so crossing the ±180° meridian counts the short way: 179°
            // to -179° gives -358°, wrapped to +2°.
            if (steplon < -PI)
                steplon = steplon + TWOPI;
            else if (steplon > PI)
                steplon = steplon - TWOPI;

            // Over a closed loop the sign of this sum depends on the direction the vertices are
            // walked, and getArea returns it with that sign.
            open_area_radsq += midlat * steplon;

            // Open-ended area & perimeter

            if (lat < min_area_lat)         // Track min_area_lat and max_area_lat for average latitude computation at end 
                min_area_lat = lat;
            else if (lat > max_area_lat)
                max_area_lat = lat;

            distlon   = Math.cos(midlat);
            distlat   = (lat - last_area_lat);
            // Example: two points on the equator 0.001° of longitude apart give 1.745e-5 rad *
            // cos(0) * 6371000 ≈ 111.2 m.
            open_perimeter += (Math.sqrt(( distlat * distlat ) + (distlon * distlon * steplon * steplon )) * RAD2M);

            // Closed area & perimeter

            h   = ((start_area_lat+lat)*0.5);                   // Line-midlat
            distlon = Math.cos(h);
            diflon  = (start_area_lon-lon);
            distlat = (start_area_lat-lat);
            if ( diflon < -PI )
                 diflon = diflon + TWOPI;
            else if ( diflon > PI )
                 diflon = diflon - TWOPI;

            // 4.0589641E13 is 6371000 squared, turning square radians into square meters; the
            // cosine of the mean of the lowest and highest latitude seen shrinks longitude widths
            // away from the equator.
            areasiz = 4.0589641E13*Math.cos((min_area_lat+max_area_lat)*0.5);
            // Adding the edge from the current vertex back to the start closes the loop without
            // storing vertices; with only two vertices the two terms cancel and the area is 0.
            closed_area = areasiz*((open_area_radsq)+(h*diflon));

            closure_dist = (Math.sqrt(( distlat * distlat ) + (distlon * distlon * diflon * diflon )) * RAD2M);

            // Recomputed at every step, so it always reflects the latest vertex; for two vertices
            // it equals twice the segment length.
            closed_perimeter = closure_dist + open_perimeter;
        } else {                                            /* Start up area computations*/
            computing_area  = true;
            start_area_lat  = lat;
            start_area_lon  = lon;
            min_area_lat    = lat;              // Track min_area_lat and max_area_lat for average latitude computation at end
            max_area_lat    = lat;
        }

        last_area_lat = lat;
        last_area_lon = lon;
    }
}
