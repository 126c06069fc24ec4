package com.renveren.mobilemapperfield.Tiles;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Extends UrlTileProvider with 256 by 256 pixel tiles.
 */
public class WMSTileProvider extends UrlTileProvider {
    private static final String TAG = "WMTSTileProvider";
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private WMSQuery mQuery;
    private WebMercatorTile mWebMercator = new WebMercatorTile(TILE_WIDTH);

    public WMSTileProvider(WMSQuery query) {
        super(TILE_WIDTH, TILE_HEIGHT);
        mQuery = query;
    }

    /**
     * Joins the items with commas and no trailing comma, for example ["a", "b", "c"] becomes
     * "a,b,c" and ["a"] becomes "a". It needs at least one element: on an empty list, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private String listToString(List<String> array) {
        StringBuilder sb = new StringBuilder(array.size() * 10);
        for (int i = 0; i < array.size() - 1; i++) {
            sb.append(array.get(i)).append(',');
        }
        sb.append(array.get(array.size() - 1));
        return sb.toString();
    }

    /**
     * Reads the WMSQuery each time it is called, so later changes to its URL, CRS, format or
     * layers show up in the tiles fetched after them. It asks for a 512 by 512 image for each 256
     * pixel tile.
     */
    private Uri.Builder buildQuery() {
        return Uri.parse(mQuery.url()).buildUpon()
                .appendQueryParameter("VERSION", WMS.VERSION)
                .appendQueryParameter("REQUEST", "GetMap")
                .appendQueryParameter("CRS", mQuery.crs())
                .appendQueryParameter("WIDTH", String.format(Locale.ENGLISH, "%d", 512))
                .appendQueryParameter("HEIGHT", String.format(Locale.ENGLISH, "%d", 512))
                .appendQueryParameter("FORMAT", mQuery.dataFormat())
                .appendQueryParameter("LAYERS", listToString(mQuery.layers()))
                .appendQueryParameter("STYLES", listToString(mQuery.styles()));
    }

    /**
     * Build GetMap request URL for the given tile.
     *
     * @param x    Tile X index
     * @param y    Tile Y index
     * @param zoom Map zoom level
     * @return URL of the GetMap request or <tt>null</tt> if it is malformed
     */
    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // Gives the tile's Web Mercator bounds in meters, with the tile row turned upside down
            // inside WebMercatorTile.
            Envelope env = mWebMercator.tileBounds(x, y, zoom);
            // Locale.ENGLISH keeps the decimal point a dot. For example, zoom 0, tile (0, 0) gives
            // -20037508.342789,-20037508.342789,20037508.342789,20037508.342789.
            String minXY = String.format(Locale.ENGLISH, "%.6f,%.6f,%.6f,%.6f", env.mXmin, env.mYmin, env.mXmax, env.mYmax);
            Uri.Builder builder = buildQuery();
            builder.appendQueryParameter("BBOX", minXY);

            String urlString = builder.build().toString();
            return new URL(urlString);

        } catch (MalformedURLException ex) {
            // Returns null when the built string is not a valid URL.
            Log.d(TAG,ex.toString());
            return null;
        }
    }
}
