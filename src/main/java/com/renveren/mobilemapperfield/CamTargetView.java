/*
 * Draws a circular crosshair over the camera preview at the image point that a calibration
 * predicts for a given ant height, together with a level bubble driven by an Inclinometer. init
 * loads the calibration from external storage, then from the app public folder, then from a
 * bundled asset, and sets the height to 1.2. setAntHeight turns the calibration into position
 * ratios of the view. onDraw maps those ratios onto the current view bounds on every frame, so the
 * crosshair follows layout changes. The crosshair and bubble turn from green to red when the
 * device is not level.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.renveren.mobilemapperfield.Pandora.DeviceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CamTargetView extends View {
    /**
     * Image size that the calibrated pixel coordinates are divided by to get view ratios.
     */
    private final static float MAX_IMG_X = 3120;
    private final static float MAX_IMG_Y = 4160;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mNotLevelledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTargetX = 360;
    private float mTargetY = 718;
    private float mRadius = 100;
    private Rect mViewRect = new Rect();
    private double mXRatio;
    private double mYRatio;
    private float mAntHeight;
    private Inclinometer mInclinometer;
    private Bubble mBubble;
    private CamCalibration mCalibration;
    private CamPreview mCamPreview;

    public CamTargetView(Context context) {
        super(context);
        init();
    }

    public CamTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Receives tilt values, keeps them in degrees and draws a bubble that moves across the view;
     * the device counts as levelled within 2 degrees of pitch -20 and roll 0.
     */
    private class Bubble implements InclinometerConsumer {
        int mZeroPitch = -20;
        int mZeroRoll = 0;
        int mPitchDelta = 30;
        int mRollDelta = 30;
        int mPitchThreshold = 2;
        int mRollThreshold = 2;
        /**
         * Maps a 30 degree span on each side of the zero to 90 degrees of sine angle, a factor of
         * 3.
         */
        double mRollScale = 90.0 / mRollDelta;
        double mPitchScale = 90.0 / mPitchDelta;
        double mPitch = 0;
        double mRoll = 0;

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mNotLevelledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint mNotLevelledBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bubble() {
            mPaint.setColor(Color.argb(50, 0, 255, 0));
            mNotLevelledPaint.setColor(Color.argb(50, 255, 0, 0));
            mBorderPaint.setColor(Color.argb(255, 0, 255, 0));
            mNotLevelledBorderPaint.setColor(Color.argb(255, 255, 0, 0));
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(6);
            mNotLevelledBorderPaint.setStyle(Paint.Style.STROKE);
            mNotLevelledBorderPaint.setStrokeWidth(6);
        }

        @Override
        public void onValues(float[] values) {
            // Incoming values are treated as radians and converted to degrees; invalidate redraws
            // the outer view.
            mPitch = values[1] * 180 / Math.PI;
            mRoll = values[2] * 180 / Math.PI;
            invalidate();
        }

        public boolean isLevelled() {
            return Math.abs(mPitch - mZeroPitch) <= mPitchThreshold && Math.abs(mRoll - mZeroRoll) <= mRollThreshold;
        }

        void draw(Canvas canvas) {
            float startX = mTargetX;
            float startY = mTargetY;
            // Roll at zero gives an angle of 0 and keeps the bubble on the target; roll -30 gives
            // -90 and moves it rollLen to the right, and +30 moves it left. Beyond that span the
            // sine turns back.
            double endAngle = (-90 + mRollScale * (mRoll - (mZeroRoll - mRollDelta))) * Math.PI / 180;
            // rollLen is the distance to the nearer side edge, so the bubble centre never leaves
            // the view horizontally.
            double rollLen = Math.min(startX - mViewRect.left, mViewRect.right - startX);
            double endX = startX - rollLen * Math.sin(endAngle);
            // The same applies to pitch around -20: pitch -20 keeps the bubble centred, and -50
            // puts it pitchLen above the target.
            endAngle = (-90 + mPitchScale * (mPitch - (mZeroPitch - mPitchDelta))) * Math.PI / 180;
            double pitchLen = Math.min(startY - mViewRect.top, mViewRect.bottom - startY);
            double endY = startY + pitchLen * Math.sin(endAngle);

            Paint paint = isLevelled() ? mPaint : mNotLevelledPaint;
            canvas.drawCircle((float) endX, (float) endY, mRadius - 10, paint);
            paint = isLevelled() ? mBorderPaint : mNotLevelledBorderPaint;
            canvas.drawCircle((float) endX, (float) endY, mRadius - 20, paint);
        }
    }


    /**
     * The pixel position is b + a / h²; with the built-in defaults and h = 1.2, x = 1490 - 13.5245
     * / 1.44 ≈ 1480.6.
     */
    private double getImgX(float antHeight) {
        return mCalibration.getBx() + mCalibration.getAx() / (antHeight * antHeight);
    }

    private double getImgY(float antHeight) {
        return mCalibration.getBy() + mCalibration.getAy() / (antHeight * antHeight);
    }

    public void setCamPreview(CamPreview camPreview) {
        mCamPreview = camPreview;
    }

    public void setAntHeight(float antHeight) {
        // Example: 1480.6 / 3120 ≈ 0.475 and, for y, (3203 - 230.52 / 1.44) / 4160 ≈ 3042.9 / 4160
        // ≈ 0.731.
        mXRatio = getImgX(antHeight) / MAX_IMG_X;
        mYRatio = getImgY(antHeight) / MAX_IMG_Y;
        mAntHeight = antHeight;
    }

    private void store() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("X", mTargetX);
        editor.putFloat("Y", mTargetY);
        // SharedPreferences has no double type, so the ratios are stored as their raw long bits.
        editor.putLong("x_ratio", Double.doubleToRawLongBits(mXRatio));
        editor.putLong("y_ratio", Double.doubleToRawLongBits(mYRatio));
        editor.putFloat("ant_height", mAntHeight);
        editor.apply();
    }

    /**
     * Takes a point in view pixels and turns it into ratios of the drawing rect, which onDraw then
     * uses, then saves the state.
     */
    private void moveCrossTo(float x, float y) {
        performClick();
        mTargetX = x;
        mTargetY = y;
        Rect rect = new Rect();
        getDrawingRect(rect);
        mXRatio = (mTargetX - rect.left) / rect.width();
        mYRatio = (mTargetY - rect.top) / rect.height();
        invalidate();
        store();
    }

    /**
     * Returns null when the file is missing, cannot be opened, or holds no active calibration that
     * outranks the defaults; any opened stream is closed.
     */
    private CamCalibration loadCalibration(String path) {
        File f = new File(path);
        if (!f.exists())
            return null;

        InputStream in = null;
        try {
            in = new FileInputStream(path);
            CamCalibration calibration = new CamCalibration(in);
            if(calibration.hasCalibration()) {
                return calibration;
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Unlike loadCalibration, this never returns null: a calibration without usable entries is
     * kept, and a missing or unreadable asset yields one built only from the defaults.
     */
    private CamCalibration loadAssetCalibration(String assetName) {
        InputStream in = null;
        CamCalibration calibration;
        AssetManager assetManager = getContext().getAssets();
        try {
            in = assetManager.open(assetName);
            calibration = new CamCalibration(in);
            in.close();
            return calibration;
        } catch (IOException e) {
            calibration = new CamCalibration(null);
        }
        return calibration;
    }

    private void init() {
        String fileName = "calibration.xml";
        String publicDir = AppSettings.getAppPublicFolder();
        String publicPath = publicDir + File.separator + fileName;
        // loadCalibration returns null unless its file yields a non-default calibration, and that
        // null is what moves the search on to the next source.
        mCalibration = loadCalibration(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CamCal" + File.separator + fileName);
        if (mCalibration == null) {
            // Load app public calibration
            mCalibration = loadCalibration(publicPath);
        }
        if (mCalibration == null) {
            // Load asset calibration...
            if (DeviceId.isTrotter()) {
                mCalibration = loadAssetCalibration(fileName); // Load specific Trotter calibration
            } else {
                mCalibration = loadAssetCalibration("calibration_kingfisher.xml"); // Load Kingfisher calibration
            }
        }
        // Reads mCalibration, so it must come after loading.
        setAntHeight(1.2f);
        mBubble = new Bubble();
        mInclinometer = new Inclinometer(getContext(), mBubble);
        mCenterPaint.setColor(Color.argb(255, 255, 0, 0));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        mPaint.setColor(Color.argb(255, 0, 255, 0));
        mNotLevelledPaint.setStyle(Paint.Style.STROKE);
        mNotLevelledPaint.setStrokeWidth(6);
        mNotLevelledPaint.setColor(Color.argb(255, 255, 0, 0));
        mTextPaint.setTextSize(40);
        mTextPaint.setColor(Color.argb(255, 0, 255, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = mBubble.isLevelled() ? mPaint : mNotLevelledPaint;
        getDrawingRect(mViewRect);
        // The target position is recomputed from the ratios each frame, overwriting any value set
        // elsewhere.
        mTargetX = mViewRect.left + mViewRect.width() * (float) mXRatio;
        mTargetY = mViewRect.top + mViewRect.height() * (float) mYRatio;
        canvas.drawCircle(mTargetX, mTargetY, mRadius, paint);
        // The four spokes leave a 20 px gap around the centre.
        canvas.drawLine(mTargetX - mRadius, mTargetY, mTargetX - 20, mTargetY, paint);
        canvas.drawLine(mTargetX + 20, mTargetY, mTargetX + mRadius, mTargetY, paint);
        canvas.drawLine(mTargetX, mTargetY - mRadius, mTargetX, mTargetY - 20, paint);
        canvas.drawLine(mTargetX, mTargetY + 20, mTargetX, mTargetY + mRadius, paint);
        mBubble.draw(canvas);
    }
}
