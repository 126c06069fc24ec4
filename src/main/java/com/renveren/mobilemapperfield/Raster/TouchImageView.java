package com.renveren.mobilemapperfield.Raster;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that can be zoomed with two fingers and panned with one. The image starts fitted and
 * centred in the view; zoom stays between the fitted size and MAX_ZOOM times it. Panning is not
 * bounded, so any image point can be brought under the view centre.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 32.0f;
    private static final int INVALID_POINTER_ID = -1;

    private Matrix mMatrix;
    private ScaleGestureDetector mScaleDetector;
    private float mFitScale = 1.0f;
    private float mLastX;
    private float mLastY;
    private int mActivePointerId = INVALID_POINTER_ID;
    private final float[] mMatrixValues = new float[9];

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set a drawable before init has run.
        if (mMatrix != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view and centres it. Does nothing until both the view and the
     * image have a size.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0)
            return;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0)
            return;

        mFitScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((viewWidth - imageWidth * mFitScale) / 2, (viewHeight - imageHeight * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    /**
     * Maps a point of the view, such as a touch, to image coordinates through the inverse of the
     * image matrix. A new point is returned on each call.
     */
    public PointF touchToBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        float[] point = new float[] { x, y };
        inverse.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mActivePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(mActivePointerId);
                if (index < 0)
                    break;
                float x = event.getX(index);
                float y = event.getY(index);
                // While pinching the scale listener moves the image.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = x;
                mLastY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the panning finger lifts, another one takes over without a jump.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == mActivePointerId) {
                    int newIndex = (index == 0) ? 1 : 0;
                    mLastX = event.getX(newIndex);
                    mLastY = event.getY(newIndex);
                    mActivePointerId = event.getPointerId(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mMatrix.getValues(mMatrixValues);
            float scale = mMatrixValues[Matrix.MSCALE_X];
            float newScale = Math.max(mFitScale, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
            float factor = newScale / scale;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
