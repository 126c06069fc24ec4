/*
 * Abstract contract for coordinate editors: three getters and a setter that takes longitude before
 * latitude.
 */
package com.renveren.mobilemapperfield;

abstract public class CoordinatesEdit {

    public abstract double getLatitude();
    public abstract double getLongitude();
    public abstract double getAltitude();

    public abstract void set(double longitude, double latitude, double height);

}
