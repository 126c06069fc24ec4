/*
 * Turns the device's gravity and magnetic-field readings into orientation angles and passes them
 * to an InclinometerConsumer. The constructor registers this object for both sensors at once. Each
 * event updates the cached vector for its sensor, then the two latest vectors are combined into a
 * rotation matrix and orientation angles. Listening continues until stop() is called.
 */
package com.renveren.mobilemapperfield;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class Inclinometer implements SensorEventListener {

    private InclinometerConsumer mConsumer;
    private Sensor mGravity;
    private Sensor mMagnetic;

    private float[] mMags = new float[3];
    private float[] mGravs = new float[3];
    /**
     * 3x3 row-major rotation matrix; getOrientation writes only the first three entries of
     * mOrientation: azimuth, pitch and roll in radians.
     */
    private float[] mRotation = new float[9];
    private float[] mOrientation = new float[9];
    private float[] mInclination = new float[9];
    private SensorManager mManager;


    public Inclinometer(Context context, InclinometerConsumer consumer) {

        mManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mGravity = mManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mMagnetic = mManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Listening starts at construction, and stop() must be called to release both
        // registrations.
        mManager.registerListener(this, mGravity, SensorManager.SENSOR_DELAY_NORMAL);
        mManager.registerListener(this, mMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
        mConsumer = consumer;
    }

    public void stop() {

        mManager.unregisterListener(this, mGravity);
        mManager.unregisterListener(this, mMagnetic);
    }

    /**
     * Copies the first three event values, the x, y and z components, so the vector outlives the
     * event.
     */
    private void store(float[] arr, SensorEvent evt) {

        arr[0] = evt.values[0];
        arr[1] = evt.values[1];
        arr[2] = evt.values[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Do Nothing.
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        switch (sensorEvent.sensor.getType()) {

        case Sensor.TYPE_MAGNETIC_FIELD: {

            store(mMags, sensorEvent);
            break;
        }

        case Sensor.TYPE_GRAVITY: {

            store(mGravs, sensorEvent);
            break;
        }
        }

        // Combines each sensor's latest cached vector, so a new reading is paired with the other
        // sensor's previous one; the call returns false for unusable input such as free fall, and
        // then nothing is reported.
        if (SensorManager.getRotationMatrix(mRotation, mInclination, mGravs, mMags)) {

            SensorManager.getOrientation(mRotation, mOrientation);

            if (null != mConsumer) {

                // The same array is passed on every event and overwritten by the next one, so a
                // consumer that keeps the values must copy them.
                mConsumer.onValues(mOrientation);
            }
        }
    }
}
