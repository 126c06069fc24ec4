/*
 * Stores a layer's icon, color, line style, fill type and contour color, which the static create
 * factory sets, and maps a layer type plus these values to a drawable id. The drawable table is
 * laid out in groups of seven colors: markers, then four line styles, then two fill styles.
 * getLayerIcon finds an entry by multiplying a group number by the color count and adding the
 * color index.
 */
package com.renveren.mobilemapperfield;

public class LayerAttributes {

    //holds a layer's display attributes and maps them to icon resources

    private int mIcon;
    private int mColor;
    private int mLineStyle;
    private int mFillType;
    private int mContourColor;

    /**
     * Size of every group in mIconIds; color values are expected to be 0 to 6 so the offset stays
     * inside its group.
     */
    private static final int COLOR_COUNT = 7;
    /**
     * Number of line-style groups, which getLayerIcon skips to reach the fill groups.
     */
    private static int LINE_STYLE_COUNT = 4;
    private static final int[] mIconIds = {

            //                             0-6
            R.drawable.ic_marker_blue,
            R.drawable.ic_marker_cyan,
            R.drawable.ic_marker_green,
            R.drawable.ic_marker_magenta,
            R.drawable.ic_marker_orange,
            R.drawable.ic_marker_red,
            R.drawable.ic_marker_yellow,

            // line style 0
            //                         7-13
            R.drawable.ic_line_blue,
            R.drawable.ic_line_cyan,
            R.drawable.ic_line_green ,
            R.drawable.ic_line_magenta,
            R.drawable.ic_line_orange,
            R.drawable.ic_line_red,
            R.drawable.ic_line_yellow,

            // line style 1
            //                         14-20
            R.drawable.ic_line_blue_solid_medium,
            R.drawable.ic_line_cyan_solid_medium,
            R.drawable.ic_line_green_solid_medium,
            R.drawable.ic_line_magenta_solid_medium,
            R.drawable.ic_line_orange_solid_medium,
            R.drawable.ic_line_red_solid_medium,
            R.drawable.ic_line_yellow_solid_medium,

            // line style 2
            //                         21-27
            R.drawable.ic_line_blue_solid_thick,
            R.drawable.ic_line_cyan_solid_thick,
            R.drawable.ic_line_green_solid_thick,
            R.drawable.ic_line_magenta_solid_thick,
            R.drawable.ic_line_orange_solid_thick,
            R.drawable.ic_line_red_solid_thick,
            R.drawable.ic_line_yellow_solid_thick,

            // line style 3
            //                         28-34
            R.drawable.ic_line_blue_dash_thin,
            R.drawable.ic_line_cyan_dash_thin,
            R.drawable.ic_line_green_dash_thin,
            R.drawable.ic_line_magenta_dash_thin,
            R.drawable.ic_line_orange_dash_thin,
            R.drawable.ic_line_red_dash_thin,
            R.drawable.ic_line_yellow_dash_thin,

            // fill style 0
            //                         35-41
            R.drawable.ic_color_blue,
            R.drawable.ic_color_cyan,
            R.drawable.ic_color_green,
            R.drawable.ic_color_magenta,
            R.drawable.ic_color_orange,
            R.drawable.ic_color_red,
            R.drawable.ic_color_yellow,

            // fill style 1
            //                         42-48
            R.drawable.ic_color_blue_transparent,
            R.drawable.ic_color_cyan_transparent,
            R.drawable.ic_color_green_transparent,
            R.drawable.ic_color_magenta_transparent,
            R.drawable.ic_color_orange_transparent,
            R.drawable.ic_color_red_transparent,
            R.drawable.ic_color_yellow_transparent,
    };

    public int getLayerIcon(int layertype) {

        // Any layertype other than 0 to 3 leaves the index at 0, which gives the blue marker.
        int id_index = 0;

        switch (layertype) {

            case 0: {
                id_index = getColor();
                break;
            }

            case 1: {
                id_index = getColor();
                break;
            }

            case 2: {
                // The marker group comes first, hence the +1; line style 2 with color 5 gives
                // (2+1)*7+5 = 26, the red thick solid line.
                id_index = ((getLineStyle() + 1) * COLOR_COUNT) + getColor();
                break;
            }

            case 3: {
                // Skips the marker group and all four line groups; fill type 1 with color 0 gives
                // (4+0+1+1)*7 would be wrong, the actual sum is (4+1+1)*7+0 = 42, the transparent
                // blue fill.
                id_index = ((LINE_STYLE_COUNT + getFillType() + 1) * COLOR_COUNT) + getColor();
                break;
            }

        }

        // Out-of-range attributes pick an entry from a neighbouring group, or throw
        // ArrayIndexOutOfBoundsException when the index is negative or past the 49th entry.
        return mIconIds[id_index];
    }

    /**
     * Returns the stored icon value; getLayerIcon derives its result from color, line style and
     * fill type instead.
     */
    public int getIcon() {
        return mIcon;
    }

    public int getColor() {
        return mColor;
    }

    int getLineStyle() {
        return mLineStyle;
    }

    int getFillType() {
        return mFillType;
    }

    int getContourColor() {
        return mContourColor;
    }

    /**
     * Copies the five values into a new instance as given; an instance made with new instead keeps
     * every value at 0.
     */
    public static LayerAttributes create(int icon, int color, int line_style, int fill_type, int contour_color) {

        LayerAttributes la = new LayerAttributes();

        la.mIcon = icon;
        la.mColor = color;
        la.mLineStyle = line_style;
        la.mFillType = fill_type;
        la.mContourColor = contour_color;

        return la;
    }
}
