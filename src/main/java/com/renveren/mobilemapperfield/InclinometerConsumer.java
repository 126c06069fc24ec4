/*
 * Receives the orientation arrays that Inclinometer produces on sensor updates.
 */
package com.renveren.mobilemapperfield;

interface InclinometerConsumer {
    void onValues(float[] values);
}
