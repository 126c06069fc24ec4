/*
 * Stores per-layer display settings (marker icon, color, contour color, fill type, line style,
 * visibility and minimum scale level) in eight SharedPreferences files, each keyed by layer name,
 * with one set of file names for foreground layers and another for background layers. The
 * properties dialog round trip goes through two methods: getLayerPropsQuery packs the current
 * values for the layer's geometry type into an Intent for TabHostActivity, and storeResult writes
 * the returned extras back. The marker icon is held either as an index or as a name, and the two
 * setters keep only one of them active at a time. Getters fall back to fixed defaults when nothing
 * is stored.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class LayerPreference {
    private static final String MARKER_ICON_PREF_INDEX = "marker_icon_index";
    private static final String MARKER_ICON_PREF_NAME = "marker_icon";
    private static final String COLOR_PREFERENCES_NAME = "colors";
    private static final String VISIBLE_PREFERENCE_NAME = "layers_visibility";
    private static final String FILL_TYPE_NAME = "fill_type";
    private static final String LINE_STYLE_NAME = "line_style";
    private static final String CONTOUR_COLOR_PREF_NAME = "contour_color";
    private static final String SCALE_VISIBILITY_PREF_NAME = "scale_visibility";
    /**
     * load reads these by position, so NAMES and BCKG_NAMES must list the same kind of file at the
     * same index.
     */
    private static final String[] NAMES = {MARKER_ICON_PREF_INDEX, MARKER_ICON_PREF_NAME, COLOR_PREFERENCES_NAME, VISIBLE_PREFERENCE_NAME, FILL_TYPE_NAME, LINE_STYLE_NAME, CONTOUR_COLOR_PREF_NAME, SCALE_VISIBILITY_PREF_NAME};
    private static final String BCKG_MARKER_ICON_PREF_INDEX = "background_marker_icon_index";
    private static final String BCKG_MARKER_ICON_PREF_NAME = "background_marker_icon";
    private static final String BCKG_COLOR_PREFERENCES_NAME = "background_colors";
    private static final String BCKG_VISIBLE_PREFERENCE_NAME = "backgroyund_layers_visibility";
    private static final String BCKG_FILL_TYPE_NAME = "background_fill_type";
    private static final String BCKG_LINE_STYLE_NAME = "background_line_style";
    private static final String BCKG_CONTOUR_COLOR_PREF_NAME = "background_contour_color";
    private static final String BCKG_SCALE_VISIBILITY_PREF_NAME = "background_scale_visibility";
    private static final String[] BCKG_NAMES = {BCKG_MARKER_ICON_PREF_INDEX, BCKG_MARKER_ICON_PREF_NAME, BCKG_COLOR_PREFERENCES_NAME, BCKG_VISIBLE_PREFERENCE_NAME, BCKG_FILL_TYPE_NAME, BCKG_LINE_STYLE_NAME, BCKG_CONTOUR_COLOR_PREF_NAME, BCKG_SCALE_VISIBILITY_PREF_NAME};
    /**
     * Sent to the properties dialog as the IS_BACKGROUND extra by every intent builder below.
     */
    private boolean mIsBackground = false;
    private SharedPreferences mMarkerIndexPref;
    private SharedPreferences mMarkerNamePref;
    private SharedPreferences mColorPreferences;
    private SharedPreferences mVisibilityPreferences;
    private SharedPreferences mFillTypePreferences;
    private SharedPreferences mLineStylePreferences;
    private SharedPreferences mContourColorPref;
    private SharedPreferences mScaleVisibilityPref;
    private Context mContext;

    /**
     * True opens the foreground files from NAMES; false opens BCKG_NAMES and marks the instance as
     * background.
     */
    public LayerPreference(Context context, boolean isForegroundBackground) {
        // mContext must be assigned before load runs, because load opens every file through
        // mContext rather than through its own context argument.
        mContext = context;
        mIsBackground = !isForegroundBackground;
        if (isForegroundBackground)
            load(context, NAMES);
        else
            load(context, BCKG_NAMES);
    }

    /**
     * Opens the eight files by position in prefNames; a file with nothing stored reads as empty,
     * so each getter then returns its default.
     */
    private void load(Context context, String[] prefNames) {
        // retrieve preferences
        mMarkerIndexPref = mContext.getSharedPreferences(prefNames[0], Context.MODE_PRIVATE);
        mMarkerNamePref = mContext.getSharedPreferences(prefNames[1], Context.MODE_PRIVATE);
        mColorPreferences = mContext.getSharedPreferences(prefNames[2], Context.MODE_PRIVATE);
        mVisibilityPreferences = mContext.getSharedPreferences(prefNames[3], Context.MODE_PRIVATE);
        mFillTypePreferences = mContext.getSharedPreferences(prefNames[4], Context.MODE_PRIVATE);
        mLineStylePreferences = mContext.getSharedPreferences(prefNames[5], Context.MODE_PRIVATE);
        mContourColorPref = mContext.getSharedPreferences(prefNames[6], Context.MODE_PRIVATE);
        mScaleVisibilityPref = mContext.getSharedPreferences(prefNames[7], Context.MODE_PRIVATE);
    }

    /**
     * Get the layer icon
     * @param layer is a GisLayer object
     * @return the resource id of the layer icon
     */
    int getLayerIcon(GisData.GisLayer layer) {
        String layerName = layer.getName();
        // For a layer never configured this passes a marker of -1, colors 0 and styles 0, and
        // LayerAttributes picks the icon for the layer's geometry type from those values.
        LayerAttributes attr = LayerAttributes.create(getMarkerIconIndex(layerName), getColor(layerName), getLineStyle(layerName), getFillType(layerName), getContourColor(layerName));
        return attr.getLayerIcon(layer.getGeometryType());
    }

    /**
     * retrieve the marker index assigned to a layer
     * @param layerName is the name of the layer
     * @return the preference marker index
     */
    int getMarkerIconIndex(String layerName) {
        // Name and index live in separate files: setMarkerIconIndex clears the name to "" and
        // setMarkerIconName resets the index to -1, so normally at most one of them holds a value.
        String name = mMarkerNamePref.getString(layerName, "");
        int index = mMarkerIndexPref.getInt(layerName, -1);
        // An index of -1 means no index is stored, so a stored name is turned into an index
        // through PointMarkers. Example: name "pin" with index -1 returns markers.getIndex("pin"),
        // a stored index 4 is returned as 4, and with neither set the result is -1.
        if (index == -1) {
            if (!name.isEmpty()) {
                PointMarkers markers = new PointMarkers(mContext);
                return markers.getIndex(name, mContext);
            }
        }
        return index;
    }

    /**
     * retrieve the marker name assigned to a layer
     * @param layerName is the layer name
     * @return the marker title
     */
    String getMarkerIconName(String layerName) {
        String name = mMarkerNamePref.getString(layerName, "");
        int index = mMarkerIndexPref.getInt(layerName, -1);
        // Mirror of getMarkerIconIndex: with no name but a stored index, the title is looked up
        // from the index; otherwise the stored name is returned, which is "" when neither is set.
        if (name.isEmpty() && index != (-1)) {
            PointMarkers markers = new PointMarkers(mContext);
            return markers.getTitle(index, mContext);
        } else
            return name;
    }

    /**
     * set the marker icon index
     * @param layerName is the layer name
     * @param index is the marker index associated with the layer
     */
    void setMarkerIconIndex(String layerName, int index) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        SharedPreferences.Editor editor = mMarkerIndexPref.edit();
        editor.putInt(layerName, index);
        editor.apply();
        // Clearing the name makes the index the active marker setting for both marker getters.
        editor = mMarkerNamePref.edit();
        editor.putString(layerName, "");
        editor.apply();
    }

    /**
     * set the marker icon
     * @param layerName is the layer name
     * @param name is the marker name associated with the layer
     */
    void setMarkerIconName(String layerName, String name) {
        // storeResult may pass null here when the MARKER_NAME extra is missing; putString with
        // null removes the key, so getMarkerIconName then reads "".
        SharedPreferences.Editor editor = mMarkerNamePref.edit();
        editor.putString(layerName, name);
        editor.apply();
        // Resetting the index to -1 makes the name the active marker setting.
        editor = mMarkerIndexPref.edit();
        editor.putInt(layerName, -1);
        editor.apply();
    }

    /**
     * retrieve the preference color associated with the layer
     * @param layerName is the name of the layer
     * @return the preference color
     */
    int getColor(String layerName) {
        // Returns 0 for a layer with no stored color, the same value storeResult writes when the
        // COLOR extra is missing.
        int index = mColorPreferences.getInt(layerName, 0);
        return index;
    }

    /**
     * change the layer color
     * @param layerName is the layer name
     * @param c is new color
     */
    void setColor(String layerName, int c) {
        SharedPreferences.Editor editor = mColorPreferences.edit();
        editor.putInt(layerName, c);
        editor.apply();
    }

    /**
     * retrieve the preference contour color associated with the layer
     * @param layerName is the name of the layer
     * @return the preference contour color
     */
    int getContourColor(String layerName) {
        // Defaults to 0 like getColor.
        int index = mContourColorPref.getInt(layerName, 0);
        return index;
    }

    /**
     * change the layer contour color
     * @param layerName is the layer name
     * @param c is new contour color
     */
    void setContourColor(String layerName, int c) {
        SharedPreferences.Editor editor = mContourColorPref.edit();
        editor.putInt(layerName, c);
        editor.apply();
    }

    /**
     * The scale page reads this value from the same LAYER_SCALE_LEVEL extra as its seek bar
     * position, which indexes its SCALES table.
     */
    void setMinScaleVisibility(String layerName, int scaleLevel) {
        SharedPreferences.Editor editor = mScaleVisibilityPref.edit();
        editor.putInt(layerName, scaleLevel);
        editor.apply();
    }

    int getMinScaleVisiblity(String layerName) {
        // 0 when unset, which the scale page shows as its first entry, 1:500000000.
        return mScaleVisibilityPref.getInt(layerName, 0);
    }

    /**
     * retrieve the brush type associated with the layer
     * @param layerName is the layer name
     * @return the fill type, 0 if none is stored
     */
    int getFillType(String layerName) {
        return mFillTypePreferences.getInt(layerName, 0);
    }

    void setFillType(String layerName, int brush) {
        SharedPreferences.Editor editor = mFillTypePreferences.edit();
        editor.putInt(layerName, brush);
        editor.apply();
    }

    /**
     * retrieve the line type associated with the layer
     * @param layerName is the layer name
     * @return the line style, 0 if none is stored
     */
    int getLineStyle(String layerName) {
        return mLineStylePreferences.getInt(layerName, 0);
    }

    void setLineStyle(String layerName, int line) {
        SharedPreferences.Editor editor = mLineStylePreferences.edit();
        editor.putInt(layerName, line);
        editor.apply();
    }

    /**
     * test if the layer is visible or not
     * @param layerName is the layer name
     * @return true if the layer is visible
     */
    boolean isVisible(String layerName) {
        // A layer with no stored flag counts as visible.
        return (mVisibilityPreferences.getBoolean(layerName, true));
    }

    /**
     * change the layer visibility mode
     * @param layerName is the layer name
     * @param visible set this flag to true to display the layer
     */
    void setVisible(String layerName, boolean visible) {
        SharedPreferences.Editor editor = mVisibilityPreferences.edit();
        editor.putBoolean(layerName, visible);
        editor.apply();
    }

    /**
     * Create intents for the layer properties dialog
     */
    public static Intent polygonLayerProps(Context context, GisData.GisLayer layer, LayerPreference preference) {
        // Geometry type 3 gets color, fill type, contour color and scale level; no marker or line
        // style is sent.
        String layerName = layer.getName();
        Intent intent = new Intent(context, TabHostActivity.class);
        intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", 3);
        intent.putExtra("com.renveren.mobilemapperfield.IS_BACKGROUND", preference.mIsBackground);
        intent.putExtra("com.renveren.mobilemapperfield.COLOR", preference.getColor(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.BRUSH", preference.getFillType(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.CONTOUR_COLOR", preference.getContourColor(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", preference.getMinScaleVisiblity(layerName));
        return intent;
    }

    public static Intent polylineLayerProps(Context context, GisData.GisLayer layer, LayerPreference preference) {
        String layerName = layer.getName();
        Intent intent = new Intent(context, TabHostActivity.class);
        // Geometry type 2 gets color, line style and scale level only.
        intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", 2);
        intent.putExtra("com.renveren.mobilemapperfield.IS_BACKGROUND", preference.mIsBackground);
        intent.putExtra("com.renveren.mobilemapperfield.COLOR", preference.getColor(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", preference.getLineStyle(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", preference.getMinScaleVisiblity(layerName));
        return intent;
    }

    public static Intent pointLayerProps(Context context, GisData.GisLayer layer, LayerPreference preference) {
        String layerName = layer.getName();
        Intent intent = new Intent(context, TabHostActivity.class);
        intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", 1);
        intent.putExtra("com.renveren.mobilemapperfield.IS_BACKGROUND", preference.mIsBackground);
        // Resolved through getMarkerIconName, so a marker stored only as an index is still sent as
        // a title.
        intent.putExtra("com.renveren.mobilemapperfield.MARKER_NAME", preference.getMarkerIconName(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", preference.getMinScaleVisiblity(layerName));
        return intent;
    }

    public static Intent unknownLayerProps(Context context, GisData.GisLayer layer, LayerPreference preference) {
        Intent intent = new Intent(context, TabHostActivity.class);
        String layerName = layer.getName();
        // Type 0 sends every setting the other builders send, since any page may apply.
        intent.putExtra("com.renveren.mobilemapperfield.GEOMETRY_TYPE", 0);
        intent.putExtra("com.renveren.mobilemapperfield.IS_BACKGROUND", preference.mIsBackground);
        intent.putExtra("com.renveren.mobilemapperfield.MARKER_NAME", preference.getMarkerIconName(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.COLOR", preference.getColor(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", preference.getLineStyle(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.BRUSH", preference.getFillType(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.CONTOUR_COLOR", preference.getContourColor(layerName));
        intent.putExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", preference.getMinScaleVisiblity(layerName));
        return intent;
    }

    public static Intent getLayerPropsQuery(Context context, GisData.GisLayer layer, LayerPreference preference) {
        Intent intent;
        // Geometry codes used here and in storeResult: 1 point, 2 polyline, 3 polygon, 0 unknown.
        // Any other value returns null, so callers must check the result before starting the
        // activity.
        switch (layer.getGeometryType()) {
            case 1:
                intent = pointLayerProps(context, layer, preference);
                break;
            case 2:
                intent = polylineLayerProps(context, layer, preference);
                break;
            case 3:
                intent = polygonLayerProps(context, layer, preference);
                break;
            case 0:
                intent = unknownLayerProps(context, layer, preference);
                break;
            default:
                intent = null;
        }
        return intent;
    }

    /**
     * Reads back the extras returned for the same layer; a missing int extra becomes 0 and a
     * missing marker name becomes null.
     */
    public void storeResult(Intent data, GisData.GisLayer layer) {
        String layerName = layer.getName();
        int geometryType = layer.getGeometryType();
        // Written before the switch, so the scale level is stored for every geometry type,
        // including unlisted ones.
        int scaleLevel = data.getIntExtra("com.renveren.mobilemapperfield.LAYER_SCALE_LEVEL", 0);
        setMinScaleVisibility(layerName, scaleLevel);

        // handle layers individually
        switch (geometryType) {
            // Saving the marker by name also resets its stored index to -1.
            case 1:
                String marker_name = data.getStringExtra("com.renveren.mobilemapperfield.MARKER_NAME");
                setMarkerIconName(layerName, marker_name);
                break;
            case 2:
                setColor(layerName, data.getIntExtra("com.renveren.mobilemapperfield.COLOR", 0));
                int line_style = data.getIntExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", 0);
                setLineStyle(layerName, line_style);
                break;
            case 3:
                setColor(layerName, data.getIntExtra("com.renveren.mobilemapperfield.COLOR", 0));
                int brush = data.getIntExtra("com.renveren.mobilemapperfield.BRUSH", 0);
                setFillType(layerName, brush);
                int contour_color = data.getIntExtra("com.renveren.mobilemapperfield.CONTOUR_COLOR", 0);
                setContourColor(layerName, contour_color);
                break;
            // Writes the same full set of settings that unknownLayerProps sends.
            case 0:
                setMarkerIconName(layerName, data.getStringExtra("com.renveren.mobilemapperfield.MARKER_NAME"));
                setColor(layerName, data.getIntExtra("com.renveren.mobilemapperfield.COLOR", 0));
                setLineStyle(layerName, data.getIntExtra("com.renveren.mobilemapperfield.EXTRA_LINE_STYLE", 0));
                setFillType(layerName, data.getIntExtra("com.renveren.mobilemapperfield.BRUSH", 0));
                setContourColor(layerName, data.getIntExtra("com.renveren.mobilemapperfield.CONTOUR_COLOR", 0));
                break;
            // Unlisted geometry types store only the color, although getLayerPropsQuery returns no
            // intent for them.
            default:
                setColor(layerName, data.getIntExtra("com.renveren.mobilemapperfield.COLOR", 0));
                break;
        }
    }
}
