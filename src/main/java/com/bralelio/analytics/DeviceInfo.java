/*
 * Collects identifying details of the Android device: a header string with no spaces inside its
 * fields, and a ten-slot array of app and build properties. Both read the manufacturer by
 * reflection, falling back to "UNKNOWN" on any Throwable, and both end with the ID from
 * getDeviceUDID, which is itself "UNKNOWN" when the setting is absent.
 */
package com.bralelio.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;

public class DeviceInfo {

    public static String getBralelioDeviceInfoHeader(Context ctx){
        String BUILD_MANUFACTURER;
        try {
            Field manufacturer = Build.class.getDeclaredField("MANUFACTURER");
            // Spaces become underscores because the format below separates fields with single
            // spaces, so "My Phone" turns into "My_Phone".
            BUILD_MANUFACTURER = manufacturer.get(Build.class)
                    .toString()
                    .replace(" ", "_");
        } catch (Throwable t) {
            BUILD_MANUFACTURER = "UNKNOWN";
        }

        String BUILD_MODEL = Build.MODEL.replace(" ", "_");
        String ANDROID_VER = Build.VERSION.RELEASE.replace(" ", "_");
        String UDID = getDeviceUDID(ctx);

        // For example, manufacturer "Maker", model "X1", release "13" and ID "abc" give "Maker/X1
        // Android 13 abc".
        return String.format("%s/%s %s %s %s", BUILD_MANUFACTURER, BUILD_MODEL, "Android", ANDROID_VER, UDID);
    }

    public static String[] getDeviceProperties(Context ctx){

        String[] retval = new String[10];
        String ANDR_BRALELIO_APP_NAME;
        String pkgName = ctx.getPackageName();
        if (null != pkgName){
            // The app name is the last dot-separated segment, so "com.example.notes" gives
            // "notes", and a name with no dot is used whole.
            String[] parts = pkgName.split("\\.");
            if (parts.length > 1){
                ANDR_BRALELIO_APP_NAME = parts[parts.length-1];
            } else {
                ANDR_BRALELIO_APP_NAME = pkgName;
            }
        } else {
            ANDR_BRALELIO_APP_NAME = "UNKNOWN";
        }
        String ANDR_BUILD_CPU_ABI = Build.CPU_ABI;
        String ANDR_BUILD_BRAND = Build.BRAND;
        String ANDR_BUILD_DEVICE = Build.DEVICE;

        String BUILD_MANUFACTURER;
        try {
            Field manufacturer = Build.class.getDeclaredField("MANUFACTURER");
            BUILD_MANUFACTURER = manufacturer.get(Build.class).toString();
        } catch (Throwable t) {
            BUILD_MANUFACTURER = "UNKNOWN";
        }

        String ANDR_BUILD_MODEL = Build.MODEL;
        String ANDR_BUILD_PRODUCT = Build.PRODUCT;
        String ANDR_BUILD_VERSION_RELEASE = Build.VERSION.RELEASE;
        String ANDR_IO_BRALELIO_DEVICE_ID = getDeviceUDID(ctx);

        // The slots are positional, from the app name at 0 to the device ID at 9, with slot 7
        // fixed to "Android"; unlike the header, these values keep their spaces.
        retval[0] = ANDR_BRALELIO_APP_NAME;
        retval[1] = ANDR_BUILD_CPU_ABI;
        retval[2] = ANDR_BUILD_BRAND;
        retval[3] = ANDR_BUILD_DEVICE;
        retval[4] = BUILD_MANUFACTURER;
        retval[5] = ANDR_BUILD_MODEL;
        retval[6] = ANDR_BUILD_PRODUCT;
        retval[7] = "Android";
        retval[8] = ANDR_BUILD_VERSION_RELEASE;
        retval[9] = ANDR_IO_BRALELIO_DEVICE_ID;

        return retval;
    }

    /**
     * Returns the device unique ID
     * @return String, never returns NULL
     */
    public static String getDeviceUDID(Context ctx){
        ContentResolver res = ctx.getContentResolver();
        String androidID = Settings.Secure.getString(res, Settings.Secure.ANDROID_ID);
        return androidID == null ? "UNKNOWN" : androidID;
    }
}
