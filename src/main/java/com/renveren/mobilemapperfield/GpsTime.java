package com.renveren.mobilemapperfield;

/**
 * Converts a UTC time in milliseconds to GPS week and seconds of week. GPS time counts from
 * 1980-01-06 00:00:00 UTC and runs ahead of UTC by the leap seconds added since then. The offset
 * is fixed at 18 s, the value since 2017-01-01; times before that date come out up to a few
 * seconds late.
 */
public class GpsTime {
    /** 1980-01-06 00:00:00 UTC in Unix milliseconds. */
    private static final long GPS_EPOCH_MILLIS = 315964800000L;
    /** GPS minus UTC since 2017-01-01. */
    private static final long LEAP_SECONDS = 18;
    private static final long WEEK_MILLIS = 7L * 24 * 3600 * 1000;

    private long mGpsMillis;

    /**
     * @param utcMillis UTC time in milliseconds since 1970-01-01, as Location.getTime() gives.
     */
    public void setTime(long utcMillis) {
        mGpsMillis = utcMillis - GPS_EPOCH_MILLIS + LEAP_SECONDS * 1000;
    }

    /**
     * Weeks since the GPS epoch, not rolled over at 1024.
     */
    public long getGpsWeek() {
        return Math.floorDiv(mGpsMillis, WEEK_MILLIS);
    }

    /**
     * Seconds since the start of the GPS week (Sunday 00:00:00 GPS time), with milliseconds.
     */
    public double getSecondsOfWeek() {
        return Math.floorMod(mGpsMillis, WEEK_MILLIS) / 1000.0;
    }
}
