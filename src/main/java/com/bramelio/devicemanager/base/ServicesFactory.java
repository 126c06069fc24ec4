/*
 * Looks up the binder registered under the name "bramelio" by reflection on the ServiceManager
 * class and wraps it as an IBramelio proxy. The proxy is cached in a static field so that later
 * calls reuse it.
 */
package com.bramelio.devicemanager.base;

import android.os.IBinder;
import android.util.Log;

import com.bramelio.IBramelio;

public class ServicesFactory {
	private static final String TAG = "ServicesFactory";
	private static IBramelio mBramelio = null;

	private ServicesFactory() {

	}

	/** 通过反射获取系统服务的 Binder */
	private static IBinder getServiceBinder() {
		Object service;
		IBinder binder = null;
		try {
			service = Class.forName("android.os.ServiceManager")
					.getMethod("getService", new Class[] { String.class })
					.invoke(null, new Object[] { "bramelio" });
			binder = (IBinder) service;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "can not get system service,is System ready?");
		}
		return binder;
	}

	/** 获取服务 */
	protected static IBramelio getService() {
		// The AIDL-generated asInterface returns null for a null binder, so a failed lookup leaves
		// the cache empty and the next call tries again.
		if (mBramelio == null) {
			mBramelio = IBramelio.Stub.asInterface(getServiceBinder());
		}
		return mBramelio;
	}

}
