package com.calbetor.lib.base.kotlin

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import org.json.JSONObject
import java.math.BigDecimal

fun Context.getPackageInfoCompat(packageName: String = this.packageName, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the int-flags overload is deprecated, so flags go through PackageInfoFlags.
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        // An unknown package throws NameNotFoundException to the caller.
        packageManager.getPackageInfo(packageName, flags)
    }

// The application's meta-data, empty when it has none.
fun Context.getMetaData(): Bundle =
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()

// An empty object for null or bad JSON.
fun toJson(json: String?): JSONObject = runCatching { JSONObject(json!!) }.getOrDefault(JSONObject())

/**
 * Lets Java call this as stringToJson, distinct from the top-level toJson.
 */
@JvmName("stringToJson")
fun String?.toJson(): JSONObject = toJson(this)

// 2.50 -> "2.5", 3.0 -> "3"
fun formatEventKey(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

// The object under key, put there first if missing.
fun JSONObject.optOrSetJsonObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }
