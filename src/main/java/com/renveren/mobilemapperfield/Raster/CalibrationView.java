/*
 * Shows a raster in a TouchImageView so the user can place calibration points: a red crosshair
 * marks the view centre, and each point of the current Calibration is drawn as a marker. Points go
 * from raster to bitmap coordinates through ScaledBitmap and then to the screen through the image
 * matrix, and touches go the opposite way. A touch-down selects the nearby point. update() redraws
 * and refreshes the options menu. makeCalibration supplies the points that onDraw, the touch
 * handler and addPoint read.
 */
package com.renveren.mobilemapperfield.Raster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renveren.mobilemapperfield.R;
import com.renveren.mobilemapperfield.Tiles.ScaledBitmap;

public class CalibrationView extends TouchImageView {
    private Rect mViewRect = new Rect();
    private Paint mPaint = new Paint();
    private float mCx;
    private float mCy;
    private Bitmap mMarker;
    private Bitmap mSelectedMarker;

    final private float[] mCoords = new float[2];
    private ScaledBitmap mScaledBitmap;
    private Calibration mCalibration = null;
    private PointF mPt = new PointF();
    private int mSelectedPt = -1;
    private Clicker mClicker = new Clicker();
    /**
     * Set only by setBitmap; it gates both drawing and touch handling.
     */
    private boolean mHasBitmap = false;

    public CalibrationView(Context context) {
        super(context);
        setPaints();
    }

    public CalibrationView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        setPaints();
        setOnTouchListener(mClicker);
    }

    public CalibrationView(Context context,AttributeSet attrSet,int defStyle) {
        super(context, attrSet, defStyle);
        setPaints();
    }

    public Calibration makeCalibration(String path) {
        mCalibration = new Calibration(path);
        return mCalibration;
    }

    public void setPlaceholder(Drawable placeholder) {
        setImageDrawable(getResources().getDrawable(R.drawable.ic_raster_layer_uncalibrated));
        // Shows the uncalibrated icon instead of a raster. Clearing mHasBitmap stops the crosshair
        // and markers from drawing and makes touches select nothing.
        mHasBitmap = false;
    }

    public void setBitmap(ScaledBitmap bitmap) {
        setImageBitmap(bitmap.getBitmap());
        mScaledBitmap = bitmap;
        mHasBitmap = true;
        setOnTouchListener(mClicker);
    }

    void setPaints() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.argb(255, 255, 0, 0));
        mMarker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_orange);
        mSelectedMarker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_red);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHasBitmap) {
            final float SIZE = 15.0F;
            getDrawingRect(mViewRect);
            // The centre is kept in mCx/mCy for getCenterPoint. The crosshair is a 15 px circle
            // with 30 px arms.
            mCx = 0.5F * (mViewRect.right + mViewRect.left);
            mCy = 0.5F * (mViewRect.top + mViewRect.bottom);
            canvas.drawCircle(mCx, mCy, SIZE, mPaint);
            canvas.drawLine(mCx - 2 * SIZE, mCy, mCx + 2 * SIZE, mCy, mPaint);
            canvas.drawLine(mCx, mCy - 2 * SIZE, mCx, mCy + 2 * SIZE, mPaint);

            final int w = mMarker.getWidth();
            final int h = mMarker.getHeight();
            for (int i = 0; i < mCalibration.count(); ++i) {
                GCPPoint pt = mCalibration.getPoint(i);
                img2View((float) mScaledBitmap.rasterXToView(pt.mX), (float) mScaledBitmap.rasterYToView(pt.mY), mPt);
                // The marker's bottom centre sits on the point, with its left edge at x - w/2 and
                // its top at y - h. The selected index uses the red marker.
                canvas.drawBitmap(i == mSelectedPt ? mSelectedMarker : mMarker, mPt.x - w/ 2, mPt.y - h, mPaint);
            }
        }
    }

    private void img2View(float x, float y, PointF pt){
        Matrix imgMatrix = getImageMatrix();

        mCoords[0] = x;
        mCoords[1] = y;
        imgMatrix.mapPoints(mCoords);
        pt.x = mCoords[0];
        pt.y = mCoords[1];
    }

    public PointF getCenterPoint() {
        // Returns the image point under the crosshair. mCx and mCy stay 0 until the first draw
        // with a bitmap.
        return touchToBitmap(mCx, mCy);
    }

    private class Clicker implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent e) {
            if (!mHasBitmap || mCalibration == null)
                return false;
            // Only touch-down selects, and false is always returned so the event still reaches the
            // view's own touch handling.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Marker half width and full height
                int w = mMarker.getWidth() / 2;
                int h = mMarker.getHeight();
                PointF pt1 = touchToBitmap(e.getX(), e.getY());
                pt1.x = (float)mScaledBitmap.viewXToRaster(pt1.x);
                pt1.y = (float)mScaledBitmap.viewYToRaster(pt1.y);
                // The touch, converted to raster coordinates, becomes a ±10 box, and the first
                // point whose ±w by ±h extent overlaps it wins. For example, with w=12 and h=40, a
                // touch at (100,200) hits a point at (112,205): the box spans 90..110 against
                // 100..124, and 190..210 against 165..245.
                float left = pt1.x - 10;
                float top = pt1.y - 10;
                float right = pt1.x + 10;
                float bottom = pt1.y + 10;
                int i = 0;
                while (i < mCalibration.count()) {
                    GCPPoint pt = mCalibration.getPoint(i);
                    if (!(left > (float)pt.mX + w || right < (float)pt.mX - w || top > (float)pt.mY + h || bottom < (float)pt.mY - h)) {
                        mSelectedPt = i;
                        update();
                        break;
                    }
                    ++i;
                }
                // Leaving the loop without a break means no marker was hit, so the selection is
                // cleared.
                if (i == mCalibration.count()) {
                    mSelectedPt = -1;
                    update();
                }
                return false;
            }

            return false;
        }

    }

    public void addPoint(float xv, float yv, double lon, double lat, double zoom) {
        // Stores the point in raster coordinates, and Calibration writes the file at once.
        mCalibration.addPoint((float)mScaledBitmap.viewXToRaster(xv),
                (float)mScaledBitmap.viewYToRaster(yv), lon, lat);
        update();
    }

    public boolean hasSelectedPoint() {
        return mSelectedPt!=-1;
    }

    public GCPPoint getSelectedPoint() {
        if (mSelectedPt!=-1)
            return mCalibration.getPoint(mSelectedPt);
        else
            return null;
    }

    public int getSelPointIndex() {
        return mSelectedPt;
    }

    public void setSelPoint(int index) {
        mSelectedPt = index;
        invalidate();
    }

    public void removePoint(){
        if (mSelectedPt!=-1) {
            mCalibration.removePoint(mSelectedPt);
            // Indices shift after a removal, so the selection is cleared rather than kept.
            mSelectedPt = -1;
            update();
        }
    }

    public Calibration getCalibration() {
        return mCalibration;
    }

    public boolean hasBitmap() {
        return mHasBitmap;
    }

    private void update() {
        invalidate();
        // The context must be an Activity. invalidateOptionsMenu rebuilds the menu so its items
        // can follow the selection and the point count.
        Activity activity = (Activity)getContext();
        if (activity!=null)
            activity.invalidateOptionsMenu();
    }
}
