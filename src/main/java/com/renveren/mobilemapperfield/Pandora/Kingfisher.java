/*
 * Probes the hardware. It reads system properties through reflection to get the GNSS module name
 * and the NMEA mock output setting, checks whether location is enabled, and classifies the device
 * by the prefix of Build.DISPLAY. An extra module counts as working when attached and, while
 * location is on, mock output is off.
 */
package com.renveren.mobilemapperfield.Pandora;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.lang.reflect.Method;

public class Kingfisher {

	public static final String TAG = "Kingfisher";

	public static String getModuleName() {
		String sProperty = "persist.sys.gnss.model";
		String moduleName = "Unknown";
		try {
			moduleName = getSystemProperty(sProperty);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moduleName;
	}
	
	public static String getSystemProperty(String sProperty) {
		return getSystemProperty(sProperty, "Unknown");
	}

	/*  this function returns the default when property is not found, "UNKNOWN" when it can't be read */
	public static String getSystemProperty(String sProperty, String sDefault) {
		String sProperTyVal = "UNKNOWN";
		try {
			// SystemProperties is a hidden platform class, so it is looked up and invoked
			// reflectively. A missing property yields sDefault, while any reflection failure
			// leaves "UNKNOWN".
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			sProperTyVal = (String) get.invoke(c, sProperty, sDefault);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sProperTyVal;
	}

	public static boolean isExtraModuleAttached() {
		String moduleName = Kingfisher.getModuleName();

		// True when the module name occurs inside "MB2"; "MB2" matches, while the fallbacks
		// "Unknown" and "UNKNOWN" do not.
		return "MB2".contains(moduleName);
	}

	public static boolean isMockModeEnable() {
		Kingfisher.getSystemProperty("sys.mmi.output.nmea", "0");
		String mockMode = Kingfisher.getSystemProperty("sys.mmi.output.nmea", "0");

		// Mock mode is on only when the property reads exactly "1"; the "0" default keeps it off
		// when the property is unset.
		return mockMode.equals("1");
	}

	public static boolean isExtraModuleWorking(Context ctx) {
		boolean bLocationOn = isLocationOn(ctx);
		return isExtraModuleWorking(bLocationOn);
	}

	public static boolean isExtraModuleWorking(boolean bLocationOn) {
		isMockModeEnable();

		if (bLocationOn) {
			return (isExtraModuleAttached() && !isMockModeEnable());
		} else {
			return (isExtraModuleAttached());
		}
	}

	public static boolean isLocationOn(Context context) {
		return isLocationEnabled(context);
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean bResult = false;
		// From API 28 the location switch is read directly; on earlier versions location counts as
		// on if either the GPS or the network provider is enabled.
		if (Build.VERSION.SDK_INT >= 28) {
			bResult = locationManager.isLocationEnabled();
		}
		else {
			bResult = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		}
		return bResult;
	}

	public static boolean isKingfisher() {
		// This and isArdbegV2Used share the MM60_2./TDC600_2. build test and split those builds by
		// whether the extra module is attached.
		return (isArdbegV2orKingfisherUsed() && isExtraModuleAttached());
	}

	public static boolean isArdbegV2Used() {
		return (isArdbegV2orKingfisherUsed() && !isExtraModuleAttached());
	}

	public static boolean isArdbegV2orKingfisherUsed() {
		String buildNo = Build.DISPLAY;
		String strMM60 = "MM60_2.";
		String strTDC600 = "TDC600_2.";
		return (buildNo.startsWith(strMM60) || buildNo.startsWith(strTDC600));
	}

}
