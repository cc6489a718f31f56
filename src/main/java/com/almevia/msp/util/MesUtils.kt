/*
 * Gathers device facts for MES events from Android system services and reads fields from a bid
 * response's grouping object. Battery level and charging state come from the sticky battery
 * broadcast; font scale, time zone, free memory and the battery and data saver modes are read
 * directly. Every function queries again on each call and keeps no state. getBuckets and
 * getInferredCountry take the grouping object itself, not the whole response, and return an empty
 * list or null when given null.
 */
package com.almevia.msp.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.PowerManager
import androidx.annotation.RequiresPermission
import org.json.JSONObject
import java.util.TimeZone

/** The MSP ad request is the request that MES events are built from. */
typealias MESAdRequest = com.almevia.msp.api.AdRequest

/**
 * The bucket names of a bid response's analytics grouping object "g" (its "buckets" array), or
 * none without one.
 */
fun getBuckets(bidResponse: JSONObject?): List<String> {
    // Entries that are not strings, such as numbers, come back in their string form through
    // optString.
    val buckets = bidResponse?.optJSONArray("buckets") ?: return emptyList()
    return List(buckets.length()) { buckets.optString(it) }
}

/** The country that the auction inferred, the "country" of the grouping object "g", if any. */
fun getInferredCountry(bidResponse: JSONObject?): String? =
    bidResponse?.optString("country")?.ifEmpty { null }

/**
 * A null receiver registers nothing; the call just returns the sticky ACTION_BATTERY_CHANGED
 * intent, or null if none has been sent.
 */
private fun batteryIntent(context: Context): Intent? =
    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

/** The battery level in percent, or -1 when unknown. */
fun getBatteryLevel(context: Context): Int {
    val intent = batteryIntent(context) ?: return -1
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Dividing by scale makes the result independent of the device's raw units: level 45 with
    // scale 50 gives 45 * 100 / 50 = 90. Integer division rounds down, and a missing extra or a
    // zero scale returns -1 instead of dividing.
    return if (level < 0 || scale <= 0) -1 else level * 100 / scale
}

/** Whether the battery is charging (or full on power). */
fun getBatteryStatus(context: Context): Boolean {
    val status = batteryIntent(context)?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A null intent leaves status null, which matches neither constant, so an unknown battery
    // reads as not charging.
    return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
}

fun getFontSize(context: Context): Float = context.resources.configuration.fontScale

fun getDeviceTimezone(): String = TimeZone.getDefault().id

/** The memory the system has free, in bytes. */
fun getAvailableMemory(context: Context): Long {
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
    // availMem is the system-wide free memory, not this app's usage.
    return info.availMem
}

/** "true" when battery saver is on. */
fun getIsLowPowerMode(context: Context): String =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode.toString()

/** "true" when Data Saver restricts this app's background data. */
@RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
fun getIsLowDataMode(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Only ENABLED counts; the whitelisted and disabled statuses both give "false".
    return (cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED).toString()
}
