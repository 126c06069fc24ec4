/*
 * Wraps native serial-port calls around one shared descriptor held in a static field. Opening
 * stores the descriptor returned by the native open. Read, write and close act only while that
 * value is positive, and each takes the class lock. changeBaudRate closes the port, pauses, and
 * reopens it at the new rate, which then stays as the default.
 */
package com.teltelio.sbas;

import android.util.Log;

public class GNSSJni {
	private static final String TAG = "GNSSJni";

	/**
	 * -1 marks the port closed. Only values above zero count as open, so zero is treated as closed
	 * too.
	 */
	private static int fd_ttyHSL  = -1;

	private static int defaultBaudRate = 115200;
	private static String serialPatchUblox = "dev/ttyHSL2";

	static {
		try {
			System.loadLibrary("GnssStatus");
		} catch (Exception e){
			Log.d(TAG, e.getMessage());
		}
	}

	public static native int jniOpenDev (String serialPath,int baudRate);
	public static native int jniRead(byte[] b,int len,int fd);
	public static native int jniWrite(byte[]b , int len ,int fd);
	public static native int jniMinRead(byte[]b , int len ,int fd);
	public static native int jniCloseDev(int fd);

	public static native int gpsOnOff(int on);

	private static boolean _openDevice(){
		fd_ttyHSL = jniOpenDev(serialPatchUblox,defaultBaudRate);
		Log.d(TAG, String.format ("Call open port fd = %d baudRate = %d" , fd_ttyHSL, defaultBaudRate));
		// The returned descriptor is stored even on failure, so isOpen and the other calls see the
		// failed state.
		return (fd_ttyHSL > 0);
	}

	public static boolean openDevice(){
		synchronized (GNSSJni.class) {
			return _openDevice();
		}
	}

	public static boolean openDevice(int baudRate){
		synchronized (GNSSJni.class) {
			// The new rate persists and is used by later calls to openDevice() without arguments.
			defaultBaudRate = baudRate;
			return _openDevice();
		}
	}

	public static int writeData(byte[] b, int len){
		synchronized (GNSSJni.class) {
			if (fd_ttyHSL > 0) {
				// Returns the native write result, or -1 when no port is open.
				return jniWrite(b, len ,fd_ttyHSL);
			}
		}
		return -1;
	}

	public static void closeDevice(){
		synchronized (GNSSJni.class) {
			Log.d(TAG, "Call closeDevice");
			if(fd_ttyHSL > 0) {
				jniCloseDev(fd_ttyHSL);
				fd_ttyHSL = -1;
			}
		}
	}

	public static boolean isOpen(){
		synchronized (GNSSJni.class) {
			return (fd_ttyHSL > 0);
		}
	}

	public static int readData(byte[] b){
		synchronized (GNSSJni.class) {
			if(fd_ttyHSL > 0) {
				// Asks for up to the whole buffer length. Returns -1 when the port is closed.
				return jniMinRead(b, b.length, fd_ttyHSL);
			}
		}
		return -1;
	}

	/**
	 * Closes the port, waits 100 ms, then reopens it at the new rate. An interrupt only shortens
	 * the wait, and the reopen still runs.
	 */
	public static boolean changeBaudRate(int baudRate){
		closeDevice();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		return openDevice(baudRate);
	}

	public static String getSerialPatchUblox() {
		return serialPatchUblox;
	}
}
