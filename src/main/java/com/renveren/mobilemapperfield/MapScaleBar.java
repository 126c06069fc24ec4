/*
 * Draws a map scale: a distance label with an L-shaped bar under it, whose pixel length matches
 * that distance at the current zoom and latitude. The inner Model turns zoom and latitude into
 * distance per pixel and picks the largest round distance that fits the measured width. Scale
 * carries the label and bar length. onMeasure feeds the width and update() feeds the camera; each
 * stores a new Scale and redraws. Nothing is drawn until the model has had a zoom of at least zero
 * and a latitude within ±90.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

public class MapScaleBar extends View {

    /**
     * Preferred width in pixels, 100 dp times screen density (200 px at density 2); used when the
     * parent does not fix the width.
     */
    private final int desiredWidth;
    private float textHeight;
    /**
     * Y of the bar's horizontal line, one and a half text heights down so it sits below the label;
     * kept in step with textHeight by updateTextHeight.
     */
    private float horizontalLineY;
    /**
     * The text and stroke paints draw the foreground; the two outline paints draw the same text
     * and path first in the opposite colour, so the scale stays visible on light or dark maps.
     */
    private final Paint mTextPaint = new Paint();
    private final Paint mOutlinePaint = new Paint();
    private final Paint mOutlineStrokePaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    /**
     * Latest result from the model; null while zoom or latitude is out of range, and onDraw then
     * draws nothing.
     */
    private Scale mScale;

    private final Model mapScaleModel;
    private final Path mPath = new Path();

    public MapScaleBar(Context context) {
        this(context, null);
    }

    public MapScaleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * White foreground with black outline, the same as the constructor's defaults; setNormalMap
     * inverts it. Neither calls invalidate, so the change shows on the next redraw.
     */
    public void setSatelliteMap() {
        mTextPaint.setARGB(255, 255, 255, 255);
        mStrokePaint.setARGB(255, 255, 255, 255);
        mOutlinePaint.setARGB(255, 0, 0, 0);
        mOutlineStrokePaint.setARGB(255, 0, 0, 0);
    }

    public void setNormalMap() {
        mTextPaint.setARGB(255, 0, 0, 0);
        mStrokePaint.setARGB(255, 0, 0, 0);
        mOutlinePaint.setARGB(255, 255, 255, 255);
        mOutlineStrokePaint.setARGB(255, 255, 255, 255);
    }

    public MapScaleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final float density = getResources().getDisplayMetrics().density;

        mapScaleModel = new Model(density);
        // Selects metric units; the returned scale is null here because no zoom has been given
        // yet, so it is dropped.
        mapScaleModel.setIsMiles(false);

        final int desiredWidthDp = 100;
        desiredWidth = (int) (desiredWidthDp * density);

        mTextPaint.setAntiAlias(true);
        mTextPaint.setARGB(255, 255, 255, 255);
        mTextPaint.setStyle(Paint.Style.FILL);
        final int textSize = 12;
        mTextPaint.setTextSize(textSize * density);

        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        final float strokeWidth = 1.5f;
        // At density 2 this gives 1.5 × 2 + 0.5 = 3.5 px.
        mStrokePaint.setStrokeWidth(strokeWidth * density + 0.5f);
        mStrokePaint.setTextSize(textSize * density);
        mStrokePaint.setARGB(255, 255, 255, 255);

        // Copying the stroke paint keeps STROKE style, so text drawn with it traces the glyph
        // edges behind the filled text.
        mOutlinePaint.set(mStrokePaint);
        mOutlinePaint.setARGB(255, 0, 0, 0);
        mOutlinePaint.setStrokeWidth(strokeWidth * density);
        mOutlinePaint.setTextSize(textSize * density);

        mOutlineStrokePaint.set(mStrokePaint);
        // Twice the foreground width (7 px for 3.5 px), so the outline shows on both sides of the
        // bar.
        mOutlineStrokePaint.setStrokeWidth(mStrokePaint.getStrokeWidth() * 2);
        mOutlineStrokePaint.setARGB(255, 0, 0, 0);

        updateTextHeight();
    }

    /**
     * Uses the bounds of "A" as text height; the label's baseline is drawn at this height so it
     * starts near the top edge. Must rerun whenever the text size changes.
     */
    private void updateTextHeight() {
        final Rect bounds = new Rect();
        mTextPaint.getTextBounds("A", 0, 1, bounds);
        textHeight = bounds.height();
        horizontalLineY = textHeight + textHeight / 2f;
    }

    /**
     * Only the foreground paints change; outline colours stay as last set.
     */
    public void setColor(@ColorInt int color) {
        mTextPaint.setColor(color);
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        mOutlinePaint.setTextSize(size);
        updateTextHeight();
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mStrokePaint.setStrokeWidth(width);
        mOutlineStrokePaint.setStrokeWidth(width * 2);
        invalidate();
    }

    public void setIsMiles(boolean isMiles) {
        mScale = mapScaleModel.setIsMiles(isMiles);
        invalidate();
    }

    /**
     * Call on each camera change; a negative zoom or a latitude beyond ±90 yields a null scale and
     * an empty view.
     */
    public void update(float zoom, double latitude) {
        mScale = mapScaleModel.update(zoom, latitude);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(desiredWidth(), widthMeasureSpec);
        int height = measureDimension(desiredHeight(), heightMeasureSpec);
        // Gives the model the final width, and the model recomputes from the last zoom and
        // latitude so the bar fits the new width.
        mScale = mapScaleModel.setMaxWidth(width);
        setMeasuredDimension(width, height);
    }

    private int desiredWidth() {
        return desiredWidth;
    }

    private int desiredHeight() {
        // At density 2 the text size is 24 px, giving 36 px plus the text paint's stroke width.
        double desiredScaleBarHeight = mTextPaint.getTextSize() * 1.5 + mTextPaint.getStrokeWidth();
        return (int) desiredScaleBarHeight;
    }

    private int measureDimension(int desiredSize, int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            //Take the minimum of the desired size and the spec size
            result = Math.min(desiredSize, specSize);
        } else {
            //No constraint, use the desired size
            result = desiredSize;
        }

        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mScale == null) return;

        final String text = mScale.text();
        final float length = mScale.length();
        // Outline pass first, then the fill on top of it.
        canvas.drawText(text, 0, textHeight, mOutlinePaint);
        canvas.drawText(text, 0, textHeight, mTextPaint);

        // Reuses one Path: a horizontal line from the left edge to length, then a tick up to the
        // text baseline at the right end.
        mPath.rewind();
        mPath.moveTo(0, horizontalLineY);
        mPath.lineTo(length, horizontalLineY);
        mPath.lineTo(length, textHeight);
        canvas.drawPath(mPath, mOutlineStrokePaint);
        canvas.drawPath(mPath, mStrokePaint);
    }

    /**
     * Converts zoom and latitude into distance per pixel and picks a round distance whose bar fits
     * maxWidth. It remembers the last valid zoom and latitude so a width or unit change can
     * recompute without new camera input.
     */
    class Model {

        private static final double TILE_SIZE_METERS_AT_0_ZOOM = 156543.03;
        private static final double TILE_SIZE_FT_AT_0_ZOOM = 513592.62;
        private static final int FT_IN_MILE = 5280;

        /**
         * Candidate distances in ascending order; update searches from the end. FT entries from
         * 5280 up are whole miles.
         */
        private final int[] METERS = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000};
        private final int[] FT = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, FT_IN_MILE, FT_IN_MILE * 2, FT_IN_MILE * 5, FT_IN_MILE * 10, FT_IN_MILE * 20, FT_IN_MILE * 50, FT_IN_MILE * 100, FT_IN_MILE * 200, FT_IN_MILE * 500, FT_IN_MILE * 1000, FT_IN_MILE * 2000};

        private boolean isMiles = false;
        private int[] distances = METERS;
        private int maxWidth;
        private double tileSizeAtZoom0 = TILE_SIZE_METERS_AT_0_ZOOM;

        /**
         * Out-of-range starting values, so update returns null until a real camera position
         * arrives.
         */
        private float lastZoom = -1f;
        private double lastLatitude = -100;
        private final float density;

        Model(float density) {
            this.density = density;
        }

        Scale setMaxWidth(int width) {
            maxWidth = width;
            return update(lastZoom, lastLatitude);
        }

        Scale setIsMiles(boolean isMiles) {
            this.isMiles = isMiles;
            if (isMiles) {
                tileSizeAtZoom0 = TILE_SIZE_FT_AT_0_ZOOM;
                distances = FT;
            } else {
                tileSizeAtZoom0 = TILE_SIZE_METERS_AT_0_ZOOM;
                distances = METERS;
            }
            return update(lastZoom, lastLatitude);
        }

        Scale update(final float zoom, final double latitude) {
            if (zoom < 0 || Math.abs(latitude) > 90) return null;

            final double fullHorizontalSize = tileSizeAtZoom0;
            final double size = fullHorizontalSize / density;

            final double adjustedSize = size * Math.cos(latitude * Math.PI / 180);
            // Distance per pixel halves with each zoom level and shrinks with cos(latitude).
            // Metric at density 2, zoom 10, latitude 0: 156543.03 / 2 / 1024 ≈ 76.44 m per px.
            final double metersPerPx = adjustedSize / Math.pow(2, zoom);
            int unit = 0;
            int i = distances.length;
            // Starting one above maxWidth forces at least one pass. With 200 px and 76.44 m/px,
            // 20000 m needs 261.6 px and is too long, while 10000 m needs 130.8 px and is kept. If
            // even the smallest entry is too long it is used anyway; before measuring, maxWidth is
            // 0, so the result is 1 unit.
            double displayedLength = maxWidth + 1d;
            // Pick the largest distance that still fits into the available width
            while (displayedLength > maxWidth && i > 0) {
                unit = distances[--i];
                displayedLength = Math.abs(unit / metersPerPx);
            }
            // Stored only after the range check, so invalid input never replaces the remembered
            // camera.
            lastZoom = zoom;
            lastLatitude = latitude;

            return new Scale(text(unit), (float) displayedLength);
        }

        /**
         * Switches to the larger unit at 5280 ft or 1000 m; every table entry at or above those is
         * an exact multiple, so integer division drops nothing (10000 → "10 km", 10560 ft → "2
         * mi").
         */
        private String text(int unit) {
            final Context context = MapScaleBar.this.getContext();

            if (isMiles) {
                if (unit < FT_IN_MILE) {
                    return unit + " " + context.getString(R.string.ft);
                } else {
                    return unit / FT_IN_MILE + " " + context.getString(R.string.mi);
                }

            }
            if (unit < 1000) {
                return unit + " " + context.getString(R.string.m);
            } else {
                return unit / 1000 + " " + context.getString(R.string.km);
            }
        }
    }

    /**
     * Immutable label and bar length in pixels, made fresh by each model update.
     */
    private class Scale {

        private final String text;
        private final float length;

        Scale(String text, float length) {
            this.text = text;
            this.length = length;
        }

        public String text() {
            return text;
        }

        public float length() {
            return length;
        }
    }
}
