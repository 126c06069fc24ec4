/*
 * Builds device identifiers from the telephony device ID and the Android ID. It offers a
 * UUID-formatted serial, the raw device ID, and a four-character short form hashed from the UUID.
 * It also checks the build name.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Encapsulates what we use as a device identifier (device ID or device serial number).
 */
public class DeviceId {
    private static final String TAG = "DeviceId";

    @SuppressLint("HardwareIds")
    private static UUID getUUID(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice = "";
        if (tm != null) {
            try {
                // Prefixing with "" turns a null device ID into the text "null", which is cleared
                // just below; if reading the ID throws, the value stays empty.
                tmDevice = "" + tm.getDeviceId();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }

        }

        if (tmDevice.equals("null")) tmDevice = "";

        String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The Android ID's hash fills the high 64 bits, and the device ID's hash, shifted into the
        // upper half, fills the low 64 bits, so the same inputs always give the same UUID string.
        return new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
    }

    public static String getSerial(Context context) {
        return getUUID(context).toString();

    }

    @SuppressLint("HardwareIds")
    public static String getSerialV2(Context context) {
        String imei = "";

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            try {
                imei = tm.getDeviceId();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }

        // A device ID that cannot be read or is null comes back as an empty string, never null.
        return (imei == null) ? "" : imei;
    }

    public static String get4CharsSerial(Context context) {
        String serial = getUUID(context).toString();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(serial.getBytes());

            // Only the first two digest bytes are used, each as two uppercase hex digits, e.g.
            // bytes 0x1A and 0xF3 give "1AF3".
            return String.format(Locale.ENGLISH, "%02X%02X",
                    hash[0], hash[1]);
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the last four characters of the UUID string are returned
            // instead.
            return serial.substring(Math.max(0, serial.length() - 4));
        }
    }

    public static boolean isTrotter() {
        return Build.DISPLAY.startsWith("SP20.") || Build.DISPLAY.startsWith("TDC150.");
    }
}
