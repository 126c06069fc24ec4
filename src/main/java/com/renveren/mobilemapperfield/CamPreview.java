/*
 * Shows the live preview of the device's first back-facing camera on a SurfaceView and offers zoom
 * controls. The camera is opened and oriented when the surface is created, and its preview is
 * restarted on every surface change. It is released when the surface is destroyed, so mCamera is
 * null outside that span, and every public method checks for that before touching it.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class CamPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mCamera;
    /**
     * Step counter used by zoomIn and zoomOut; it is what they return to callers and is never read
     * back from the camera.
     */
    private int mZoomIndex = 1;

    public CamPreview(Context context) {
        super(context);
        init();
    }

    public CamPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Turns the display rotation constant into degrees and combines it with the sensor
     * orientation; e.g. a back camera at 90 with the display at ROTATION_90 gives (90 - 90 + 360)
     * % 360 = 0, and a front camera at 270 with ROTATION_0 gives 270, then 90 after mirroring.
     */
    private void setCamPreviewOrientation(Camera camera, Camera.CameraInfo info,
                                          int rotateFromNaturalDegree) {
        int degrees = 0;
        switch (rotateFromNaturalDegree) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        double result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation((int) result);
    }

    private void connect() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            // Camera.open() without an index opens the first back-facing camera; it may throw or
            // return null, and both cases leave mCamera null.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.d("CamPreview", e.toString());
            mCamera = null;
        }
        if(mCamera != null) {
            int numberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Every non-front camera's info is applied to mCamera in turn, so the last such index
            // sets the final orientation.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    setCamPreviewOrientation(mCamera, info, windowManager.getDefaultDisplay().getRotation());
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        connect();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if(getHolder().getSurface() == null) {
            return;
        }
        if(mCamera != null) {
            // The preview is stopped before the holder is rebound, then restarted on the new
            // surface.
            mCamera.stopPreview();

            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.d("CamPreview", e.toString());
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Zoom ratios are in hundredths, so 100 means 1x, which is also the value returned when no
     * camera is open.
     */
    public int getZoomRatio() {
        if(mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            return params.getZoomRatios().get(params.getZoom());
        } else {
            return 100;
        }
    }

    /**
     * Sets the camera zoom directly without updating mZoomIndex, so later zoomIn and zoomOut calls
     * step from the counter rather than from this value.
     */
    public void setZoom(int val) {
        if(mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setZoom(val);
            mCamera.setParameters(params);
        }
    }

    public int zoomIn() {
        if(mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if(params.isZoomSupported() && params.getZoom() != 30
                    && mZoomIndex < params.getMaxZoom()) {
                params.setZoom(++mZoomIndex);
                mCamera.setParameters(params);
            }
        }
        return mZoomIndex;
    }

    public int zoomOut() {
        if(mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if(params.isZoomSupported() && params.getZoom() != 0) {
                params.setZoom(--mZoomIndex);
            }
            // Parameters are applied even when the zoom step was skipped.
            mCamera.setParameters(params);
        }
        return mZoomIndex;
    }
}
