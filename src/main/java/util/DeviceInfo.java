/*
 * Serves device and app facts through static methods that share one application Context stored by
 * init. Every method except formatRam uses that context, so init must run first. Country comes
 * from telephony with a locale fallback, RAM from ActivityManager, the version name and code from
 * the package manager, and the device id from Settings.Secure. Nothing is cached; each call asks
 * the system again.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device and app facts for targeting. The app calls init once at start-up, before any other SDK
 * call.
 */
public class DeviceInfo {
    private static Context context;

    public static void init(Context context) {
        DeviceInfo.context = context.getApplicationContext();
    }

    // The SIM's country, else the network's, else the locale's, upper case.
    public static String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? "" : tm.getSimCountryIso();
        if (country == null || country.isEmpty()) {
            country = tm == null ? "" : tm.getNetworkCountryIso();
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.ENGLISH keeps upper-casing independent of the user's locale, so "us" always
        // becomes "US".
        return country.toUpperCase(Locale.ENGLISH);
    }

    // Total RAM in bytes.
    public static long getTotalRam() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    // Whole gigabytes, rounded up: 3.6 GB of usable RAM on a 4 GB device gives "4".
    public static String formatRam(long bytes) {
        // Divides by 2^30: 4,000,000,000 bytes is about 3.73, and ceil gives "4"; exactly 4 GiB
        // stays "4".
        return String.valueOf((long) Math.ceil(bytes / (1024.0 * 1024 * 1024)));
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    // The app's version code.
    public static long getAppVersion() {
        PackageInfo info = getPackageInfo();
        // getLongVersionCode combines versionCode with versionCodeMajor; a failed lookup gives 0.
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
