/*
 * Draws a navigation indicator: a circle on the left whose diameter is the content height, an
 * arrow inside it turned to the set direction, and a distance label centered in the space to the
 * right. Callers set state through the setters, and onDraw reads those fields each time it runs;
 * the setters do not invalidate the view, so a new value shows only at the next redraw. onDraw
 * builds the arrow's three strokes as point pairs around the origin and passes them to
 * rotateCoordinates, which turns them and moves them onto the circle's center in place.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class NavView extends View {

    /**
     * Value shown in the label; mIsLongDistance decides its decimal places and which units string
     * follows it.
     */
    private float mDistance = 0.f;
    /**
     * Degrees clockwise from straight up, so 90 points the arrow right.
     */
    private float mDirection = 0.f;
    private String mDistanceUnits = null;
    private String mLongDistanceUnits = null;
    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextHeight;
    private Paint mCirclePaint;
    private Paint mLinePaint;
    private boolean mIsLongDistance = false;

    public NavView(Context context) {
        super(context);
        init();
    }

    public NavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(64.f);

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(12.0f);

        mLinePaint = new Paint();
        mLinePaint.setStrokeWidth(16.0f);
    }

    /**
     * Switches to the short-distance format and units; whichever of the two distance setters ran
     * last decides the mode.
     */
    public void setDistance(float distance) {
        mDistance = distance;
        mIsLongDistance = false;
    }

    public void setLongDistance(float longDistance) {
        mDistance = longDistance;
        mIsLongDistance = true;
    }

    public void setDirection(float direction) {
        mDirection = direction;
    }

    public void setDistanceUnits(String units) {
        mDistanceUnits = units;
    }

    public void setLongDistanceUnits(String units) {
        mLongDistanceUnits = units;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Allow for padding
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();
        final int width = getWidth() - paddingLeft - paddingRight;
        final int height = getHeight() - paddingTop - paddingBottom;
        // Half the content height, using integer division, so the circle fits vertically; its
        // center is offset by the left and top padding.
        final int radius = height / 2;

        // Draw the circle
        canvas.drawCircle(paddingLeft + radius, paddingTop + radius, radius, mCirclePaint);

        int vertexCount = 6;

        // Pointed up means direction = 0.0
        // So +x should be relative to direction +90.0
        // +y should be relative to direction +180.0
        // -x should be relative to direction +270.0

        float[] xCoords = new float[vertexCount];
        float[] yCoords = new float[vertexCount];
        int n = 0;
        // The arrow is built around the origin with up as negative y; s is the tip, 32 pixels
        // inside the circle's top, and the shaft ends 32 pixels inside its bottom.
        float s = -radius + 32.f;

        // Base point
        xCoords[n] = 0.f;
        yCoords[n++] = s;
        xCoords[n] = 0.f;
        yCoords[n++] = radius - 32.f;

        // Vee part 1
        xCoords[n] = 6.f;
        yCoords[n++] = s;
        xCoords[n] = -64.f;
        yCoords[n++] = s + 64.f;

        // Vee part 2
        xCoords[n] = -6.f;
        yCoords[n++] = s;
        xCoords[n] = 64.f;
        yCoords[n++] = s + 64.f;

        // Rotate all of these points around the center
        rotateCoordinates(xCoords, yCoords, vertexCount, paddingLeft + radius, paddingTop + radius, mDirection);

        // Draw lines
        for (int count = vertexCount / 2, i = 0; i < count; i++) {
            // Points 2i and 2i+1 form segment i, so the six points give three strokes: the shaft
            // and two vee arms.
            canvas.drawLine(xCoords[2*i], yCoords[2*i], xCoords[2*i+1], yCoords[2*i+1], mLinePaint);
        }

        // Draw the text
        String distance;
        String units;
        // Long distances get one decimal and short ones none; e.g. 1234.56 long prints 1234.6, and
        // 12.7 short prints 13.
        if (mIsLongDistance) {
            distance = "%.1f %s";
            units = mLongDistanceUnits;
        } else {
            distance = "%.0f %s";
            units = mDistanceUnits;
        }
        // Short values strictly between 0 and 1 get two decimals instead, so 0.5 prints 0.50
        // rather than rounding to 1; exactly 0 still prints 0.
        if (!mIsLongDistance && mDistance < 1.f && mDistance > 0.f) {
            distance = "%.2f %s";
        }
        float d = mDistance;
        // A units string that was never set is formatted as the text null.
        String msg = String.format(distance, d, units);
        // Centers the label in the strip to the right of the circle, which starts at paddingLeft
        // plus the diameter; e.g. width 600, height 200 and no padding give x = 400.
        float x = paddingLeft + (width - height) / 2 + height;
        // Adding 64, the text size, puts the baseline half a line below the middle so the text
        // looks vertically centered.
        float y = paddingTop + (height + 64) / 2;
        canvas.drawText(msg, x, y, mTextPaint);
    }

    /**
     * Rotates each of the first numPoints points about the origin by rotationDeg, then shifts it
     * by (x, y), overwriting the arrays in place. With screen y pointing down, positive angles
     * turn clockwise: at 90 degrees the point (0, -r) becomes (r, 0).
     */
    private void rotateCoordinates(float[] xCoords, float[] yCoords, int numPoints, float x, float y, float rotationDeg) {
        final double radians = rotationDeg * Math.PI / 180.0;
        final double cosAngle = Math.cos(radians);
        final double sinAngle = Math.sin(radians);
        for (int i = 0; i < numPoints; i++) {
            // Rotate the coordinates
            double tempX = xCoords[i] * cosAngle - yCoords[i] * sinAngle;
            double tempY = xCoords[i] * sinAngle + yCoords[i] * cosAngle;
            // Translate them
            xCoords[i] = (float)tempX + x;
            yCoords[i] = (float)tempY + y;
        }
    }

}
