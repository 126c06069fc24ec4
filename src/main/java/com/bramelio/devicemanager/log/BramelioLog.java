/*
 * Static wrapper over android.util.Log that drops every message while the public isDebug flag is
 * false. The one-argument methods use the "device_manager" tag, and the two-argument methods take
 * the caller's tag.
 */
package com.bramelio.devicemanager.log;

import android.util.Log;

public class BramelioLog {
	public static boolean isDebug = true;
	private static final String TAG = "device_manager";

	private BramelioLog() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void i(String msg) {
		// Delegates to the two-argument form, which checks isDebug again.
		if (isDebug)
			i(TAG, msg);
	}

	public static void d(String msg) {
		if (isDebug)
			d(TAG, msg);
	}

	public static void e(String msg) {
		if (isDebug)
			e(TAG, msg);
	}

	public static void v(String msg) {
		if (isDebug)
			Log.v(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (isDebug)
			Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (isDebug)
			Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (isDebug)
			Log.v(tag, msg);
	}
}
