package com.renveren.mobilemapperfield;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws concentric range rings around the target at the centre, a marker at the current offset,
 * and arrows with absolute distances for the Y and X offsets.
 */
public class StakeoutView extends View {

    /**
     * Arrows fit a 56 px square. Row one starts at MARGIN_SIZE (32..88) and row two at ROW_HEIGHT
     * (104..160), so the rows never overlap.
     */
    private final static int ARROW_SIZE = 56;
    private final static int MARGIN_SIZE = 32;
    private final static int ROW_HEIGHT = 104;

    // the paint for axes and concentric circles
    private Paint mPaint;
    // fill paint for the current position marker
    private Paint mFillPaint;
    // paint for the direction arrows
    private Paint mArrowPaint;
    // text paint for normal text
    private Paint mTextPaint;
    // large text
    private Paint mLargeTextPaint;


    //Max range of concentric circle
    private float mExtent = 1.0f;
    // gap between circles
    private float mStep = 1.0f;

    // offsets
    private double mDeltaX = 0.0;
    private double mDeltaY = 0.0;

    private String mDistanceUnits = "";

    /**
     * constructors
     * @param context
     */

    public StakeoutView(Context context) {
        super(context);
        init();
    }

    public StakeoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StakeoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so all paints exist before the first onDraw.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);

        mFillPaint = new Paint();

        mTextPaint = new Paint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(24);

        mLargeTextPaint = new Paint();
        mLargeTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mLargeTextPaint.setTextSize(48);

        mArrowPaint = new Paint();
        mArrowPaint.setStrokeWidth(8);


    }

    /**
     * set the largest extent for concentric circles.
     * @param extent
     */

    public void setExtent(float extent){
        // Also used as a divisor in onDraw, so it must be non-zero. Takes effect on the next
        // redraw, which this setter does not trigger.
        mExtent = extent;
    }

    /**
     * set the gap between concentric circles.
     * @param step
     */

    public void setStep(float step){
        // onDraw divides the extent by this, so it must be non-zero. Like setExtent, it waits for
        // the next redraw.
        mStep = step;
    }

    public void setDistanceUnits(String units) {
        mDistanceUnits = units;
    }

    /**
     * update the offsets and redraw
     * @param dx
     * @param dy
     */

    public void update(double dx, double dy) {
        mDeltaX = dx;
        mDeltaY = dy;
        // invalidate() must be called on the UI thread. It only schedules onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Whole rings only: an extent of 2.5 with a step of 1 gives 2 rings.
        int cc = (int)(mExtent / mStep);

        int w = getWidth();
        int h = getHeight();

        // Pixels per distance unit, so the extent reaches the edge of the shorter side. Example:
        // 800x600 with extent 5 gives 600 / 10 = 60 px per unit.
        float scale = Math.min(w, h) / (mExtent * 2.0f);
        int centerX = w / 2;
        int centerY = h / 2;
        canvas.drawLine(0, centerY, w, centerY, mPaint);
        canvas.drawLine(centerX, 0, centerX, h, mPaint);
        for (int i = 1; i <= cc; ++i) {
            float r = i * mStep * scale;
            canvas.drawCircle (centerX, centerY, r, mPaint);
            // Each label sits 4 px right of the vertical axis and 4 px above its ring.
            canvas.drawText(String.format("%.1f", mStep * i), centerX + 4, centerY - r - 4, mTextPaint);
        }
        // Y is subtracted because screen Y grows downward while a positive offset points up.
        canvas.drawCircle((float)(centerX + mDeltaX * scale), (float)(centerY - mDeltaY * scale), 16, mFillPaint);

        // A zero offset gets the out arrow. The text below shows only the magnitude, so the arrow
        // carries the sign.
        if (mDeltaY < 0.0) {
            drawInArrow(canvas);
        } else {
            drawOutArrow(canvas);
        }

        // Baseline is 32 + 28 + 16 = 76, beside the first arrow row.
        canvas.drawText(String.format("%.3f %s", Math.abs(mDeltaY), mDistanceUnits), MARGIN_SIZE + ARROW_SIZE + 24, MARGIN_SIZE + ARROW_SIZE / 2 + 16, mLargeTextPaint);

        // A zero offset gets the left arrow.
        if (mDeltaX < 0.0) {
            drawRightArrow(canvas);
        } else {
            drawLeftArrow(canvas);
        }

        // Baseline is 104 + 28 + 16 = 148, beside the second arrow row.
        canvas.drawText(String.format("%.3f %s", Math.abs(mDeltaX), mDistanceUnits), MARGIN_SIZE + ARROW_SIZE + 24, ROW_HEIGHT + ARROW_SIZE / 2 + 16, mLargeTextPaint);

    }

    private void drawLeftArrow(Canvas pCanvas) {
        pCanvas.drawLine(MARGIN_SIZE, ROW_HEIGHT + ARROW_SIZE / 2, MARGIN_SIZE + ARROW_SIZE, ROW_HEIGHT + ARROW_SIZE / 2, mArrowPaint); // horizontal shaft
        // The head strokes start 3 px off the shaft line, so the two strokes cross at the tip.
        pCanvas.drawLine(MARGIN_SIZE, ROW_HEIGHT + ARROW_SIZE / 2 + 3, MARGIN_SIZE + 24, ROW_HEIGHT + ARROW_SIZE / 2 - 24, mArrowPaint); // upper stroke of the head at the left end
        pCanvas.drawLine(MARGIN_SIZE, ROW_HEIGHT + ARROW_SIZE / 2 - 3, MARGIN_SIZE + 24, ROW_HEIGHT + ARROW_SIZE / 2 + 24, mArrowPaint); // lower stroke of the head at the left end
    }

    private void drawRightArrow(Canvas pCanvas) {
        pCanvas.drawLine(MARGIN_SIZE, ROW_HEIGHT + ARROW_SIZE / 2, MARGIN_SIZE + ARROW_SIZE, ROW_HEIGHT + ARROW_SIZE / 2, mArrowPaint); // horizontal shaft
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE, ROW_HEIGHT + ARROW_SIZE / 2 + 3, MARGIN_SIZE + ARROW_SIZE - 24, ROW_HEIGHT + ARROW_SIZE / 2 - 24, mArrowPaint);// upper stroke of the head at the right end
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE, ROW_HEIGHT + ARROW_SIZE / 2 - 3, MARGIN_SIZE + ARROW_SIZE - 24, ROW_HEIGHT + ARROW_SIZE / 2 + 24, mArrowPaint);// lower stroke of the head at the right end
    }

    private void drawInArrow(Canvas pCanvas) {
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2, MARGIN_SIZE, MARGIN_SIZE + ARROW_SIZE / 2, MARGIN_SIZE + ARROW_SIZE, mArrowPaint); // vertical shaft
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2 + 3, MARGIN_SIZE,  MARGIN_SIZE + (ARROW_SIZE / 2) - 24, MARGIN_SIZE + 24, mArrowPaint); // left stroke of the head at the top
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2 - 3, MARGIN_SIZE, MARGIN_SIZE + (ARROW_SIZE / 2) + 24, MARGIN_SIZE + 24, mArrowPaint);// right stroke of the head at the top
    }

    private void drawOutArrow(Canvas pCanvas) {
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2, MARGIN_SIZE, MARGIN_SIZE + ARROW_SIZE / 2, MARGIN_SIZE + ARROW_SIZE, mArrowPaint); // vertical shaft
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2 + 3, MARGIN_SIZE + ARROW_SIZE, MARGIN_SIZE + (ARROW_SIZE / 2) - 24, MARGIN_SIZE + ARROW_SIZE - 24, mArrowPaint); // left stroke of the head at the bottom
        pCanvas.drawLine(MARGIN_SIZE + ARROW_SIZE / 2 - 3, MARGIN_SIZE + ARROW_SIZE, MARGIN_SIZE + (ARROW_SIZE / 2) + 24, MARGIN_SIZE + ARROW_SIZE - 24, mArrowPaint);// right stroke of the head at the bottom
    }
}
