/*
 * Lazily created singleton that forwards Wi-Fi policy, telephone permission, device write and
 * Beidou open/close calls to the IBramelio service from ServicesFactory. Each method catches any
 * exception, appends it to the TextView given to setShowTv, and returns a fallback value.
 * setShowTv must be called before any call fails, because error reporting reads that view.
 */
package com.bramelio.devicemanager.base;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bramelio.devicemanager.log.BramelioLog;

public class ServicesManager {
	private TextView tv_showMsg;
	/**
	 * Holds the last setWlanPolicies result; printfError sets it to false, so a failed call
	 * returns false.
	 */
	private boolean isSuccess;
	private static ServicesManager mInstance;
	/**
	 * Last Wi-Fi mode read successfully, starting at -1; a failed read returns the previous value,
	 * not a fresh default.
	 */
	private  int modeState = -1;

	private ServicesManager() {

	}

	public static ServicesManager getInstance() {
		if (mInstance == null) {
			mInstance = new ServicesManager();
		}
		return mInstance;
	}

	public ServicesManager setShowTv(View textView) {
		tv_showMsg = (TextView) textView;
		return mInstance;
	}

	private void printfError(final Exception e) {
		BramelioLog.i("e---->" + e);
		isSuccess = false;
		// The old text is read on the calling thread and the update is posted, so setText runs on
		// the view's UI thread; the new text is the old text, an error marker line and the
		// exception's string.
		final String oldMsg = tv_showMsg.getText().toString();
		tv_showMsg.post(new Runnable() {
			@Override
			public void run() {
				tv_showMsg.setText(oldMsg + "\n出错了!\n" + e.toString());
			}
		});
	}

	public boolean setWlanPolicies(int state) {
		try {
			isSuccess = ServicesFactory.getService().setWlanPolicies(state);
		} catch (Exception e) {
			printfError(e);
		}

		return isSuccess;
	}

	public int getWlanPolicies() {
		try {
			Log.d("device_manager", "modeState0--->" + modeState);
			modeState = ServicesFactory.getService().getWlanPolicies();
			Log.d("device_manager", "modeState1--->" + modeState);
		} catch (Exception e) {
			printfError(e);
		}
		return modeState;
	}

	public boolean allowTelephonePolicies(String packageName, boolean permit) {
		try {
			return ServicesFactory.getService().allowTelephonePolicies(
					packageName, permit);
		} catch (Exception e) {
			printfError(e);
			return false;
		}
	}

	public int exist() {
		// This method, writeDevice, openBeidou and closeBeidou return 0 when the service call
		// throws.
		int exist = 0;
		try {
			exist = ServicesFactory.getService().exist();
		} catch (Exception e) {
			printfError(e);
		}
		return exist;
	}

	public int writeDevice(String devString, int visual) {
		int writeDevice = 0;
		try {
			writeDevice = ServicesFactory.getService().writeDevice(devString,
					visual);
		} catch (Exception e) {
			printfError(e);
		}
		return writeDevice;
	}

	public int openBeidou(String modeString) {
		int openBeidou = 0;
		try {
			openBeidou = ServicesFactory.getService().openBeidou(modeString);
		} catch (Exception e) {
			printfError(e);
		}
		return openBeidou;
	}

	public int closeBeidou() {
		int closeBeidou = 0;
		try {
			closeBeidou = ServicesFactory.getService().closeBeidou();
		} catch (Exception e) {
			printfError(e);
		}
		return closeBeidou;
	}

}
