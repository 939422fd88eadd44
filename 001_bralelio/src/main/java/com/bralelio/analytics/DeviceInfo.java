package com.bralelio.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class DeviceInfo{

	/**
	 * Builds a space-separated header value "manufacturer/model Android version udid", so spaces
	 * inside each field become underscores to keep the fields apart. For example, model "Nexus
	 * One" becomes "Nexus_One".
	 */
	public static String getBralelioDeviceInfoHeader(Context context){
		String manufacturer = "UNKNOWN";
		String model = "UNKNOWN";
		String platform = "UNKNOWN";
		String systemVersion = "UNKNOWN";

		model = Build.MODEL.replace(" ", "_");
		
		try{
			// Read through reflection, and any failure leaves manufacturer as "UNKNOWN" instead of
			// failing the header.
			Field manufacturerField = Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = manufacturerField.get(Build.class).toString();
			//no spaces allowed
			manufacturer = manufacturer.replace(" ", "_");
		}
		catch(Throwable t){

		}

		systemVersion = Build.VERSION.RELEASE.replace(" ", "_");
		
		platform = "Android";
		String udid = getDeviceUDID(context);
		return String.format("%s/%s %s %s %s", manufacturer, model, platform, systemVersion, udid);
	}
	
	/**
	 * Returns ten values in a fixed order: app name, CPU ABI, brand, device, manufacturer, model,
	 * product, OS, OS version and UDID. Callers index by position.
	 */
	public static String[] getDeviceProperties(Context context) {
		String appName = "UNKNOWN";
		String cpuName = "UNKNOWN";
		String brand = "UNKNOWN";
		String device = "UNKNOWN";
		String manufacturer = "UNKNOWN";
		String model = "UNKNOWN";
		String product = "UNKNOWN";
		String os = "UNKNOWN";
		String osVersion = "UNKNOWN";
		String deviceUDID = "UNKNOWN";

		String packageName = context.getPackageName();
		if (packageName != null) {
			// The app name is the last dot segment of the package, so "com.example.app" gives
			// "app". A name with no dot is used whole.
			String[] parts = packageName.split("\\.");
			if (parts.length > 1) {
				appName = parts[parts.length - 1];
			} else {
				appName = packageName;
			}
		}

		cpuName = Build.CPU_ABI;
		brand = Build.BRAND;
		device = Build.DEVICE;
		try {
			Field manufacturerField = Build.class.getDeclaredField("MANUFACTURER");
			manufacturer = manufacturerField.get(Build.class).toString();
		} catch (Throwable t) { }

		model = Build.MODEL;
		product = Build.PRODUCT;
		os = "Android";
		osVersion = Build.VERSION.RELEASE;
		deviceUDID = getDeviceUDID(context);
		
		return new String[] { appName, cpuName, brand, device, manufacturer, model, product, os, osVersion, deviceUDID };
	}

	public static String getDeviceUDID(Context context) {
		String udid = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
		// ANDROID_ID may be null, so "UNKNOWN" is returned instead.
		if (udid == null) {
			udid = "UNKNOWN";
		}
		return udid;
	}

}
