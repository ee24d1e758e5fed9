/*
 * Collects device and app facts for the SDK through the shared appContext, which must be set
 * before any call. Most lookups are wrapped in runCatching or try, so failures come back as
 * defaults such as 0, an empty string or the package name instead of exceptions. The advertising
 * ID is cached in one field: requestAdvertisingId runs the blocking lookup on ThreadPool and hands
 * the result to a callback, while getAdvertisingId only reads the cache. It also counts day gaps,
 * builds MD5 hex strings and splits long log messages into chunks for SDKInfo.d.
 */
package com.calbetor.lib.base.kotlin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.text.TextUtils

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.calbetor.lib.base.OnCallBackListener
import com.calbetor.lib.base.SDKInfo
import com.calbetor.lib.base.ThreadPool
import com.calbetor.lib.base.Tools
import com.calbetor.lib.base.appContext

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AppUtil {
    /**
     * Cache written by requestAdvertisingIdSync; a failed lookup stores null, so it stays null
     * until a lookup succeeds.
     */
    private var advertisingId: String? = null

    @JvmStatic
    fun getAdvertisingId(): String? {
        // Non-blocking read that returns null until one of the request methods has succeeded.
        return advertisingId
    }

    // 在线程池中异步获取
    @JvmStatic
    fun requestAdvertisingId(callback: OnCallBackListener?) {
        ThreadPool.addTask { dispatchAdvertisingId(callback) }
    }

    // 使用阻塞调用
    @JvmStatic
    fun requestAdvertisingIdSync(): String? {
        // A null or empty cache triggers a new lookup, so failures are retried on the next call;
        // AdvertisingIdClient refuses to run on the main thread, so a main-thread call ends in
        // null via runCatching.
        if (advertisingId.isNullOrEmpty()) {
            advertisingId = runCatching {
                AdvertisingIdClient.getAdvertisingIdInfo(appContext).id
            }.getOrNull()
        }
        return advertisingId
    }

    private fun dispatchAdvertisingId(callback: OnCallBackListener?) {
        val advertising = requestAdvertisingIdSync()
        // The callback receives null when the lookup failed and runs on whichever thread
        // ThreadPool executes the task.
        callback?.onCallBack(advertising)
    }

    @JvmStatic
    fun canGetClass(clazz: String?): Boolean {
        if (clazz.isNullOrEmpty()) {
            return false
        }
        // Class.forName throws for unknown names, which getOrDefault turns into false; a class
        // that is found is also initialized.
        return runCatching {
            Class.forName(clazz)
            true
        }.getOrDefault(false)
    }

    @JvmStatic
    fun getAppVersionCode(): Int {
        return runCatching {
            // Reads the int versionCode of this app; any failure yields 0.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
        }.getOrDefault(0)
    }

    @JvmStatic
    fun getAppVersionName(): String {
        return runCatching {
            appContext.getPackageInfoCompat().versionName ?: ""
        }.getOrDefault("")
    }

    @JvmStatic
    fun getCurrentProcessName(): String {
        // API 28 and up returns the name directly; older versions read /proc/<pid>/cmdline and
        // fall back to the package name on any error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        try {
            val file = File("/proc/" + android.os.Process.myPid() + "/" + "cmdline")
            val mBufferedReader = BufferedReader(FileReader(file))
            // cmdline is padded with NUL characters, and the it <= ' ' predicate strips those as
            // well as whitespace; an empty file makes readLine return null, which the catch
            // absorbs.
            var processName = mBufferedReader.readLine().trim { it <= ' ' }
            mBufferedReader.close()
            return processName
        } catch (exception: Exception) {
        }
        return appContext.packageName
    }

    // 获取天数
    @JvmStatic
    fun getDataGapCount(curMillis: Long, toMillis: Long): Int {
        // A zero start time counts as a gap of one day.
        if (curMillis == 0L) return 1
        // Both instants are cut to local midnight so the result counts calendar days, e.g. 23:00
        // on one day to 01:00 the next gives 1, not 0.
        val curCalendar = Calendar.getInstance()
        curCalendar.time = Date(curMillis)
        curCalendar[Calendar.HOUR_OF_DAY] = 0
        curCalendar[Calendar.MINUTE] = 0
        curCalendar[Calendar.SECOND] = 0
        curCalendar[Calendar.MILLISECOND] = 0

        val todayCal = Calendar.getInstance()
        todayCal.time = Date(toMillis)
        todayCal[Calendar.HOUR_OF_DAY] = 0
        todayCal[Calendar.MINUTE] = 0
        todayCal[Calendar.SECOND] = 0
        todayCal[Calendar.MILLISECOND] = 0
        val timeGap = todayCal.time.time - curCalendar.time.time
        // Integer division by 86,400,000 ms; a toMillis earlier than curMillis gives a negative
        // count.
        return (timeGap / (1000 * 60 * 60 * 24)).toInt()
    }

    @JvmStatic
    fun getDeviceOS(): String {
        // Harmony is checked first, then Amazon by manufacturer, otherwise Android.
        return when {
            isHarmonyOS() -> "Harmony"
            isFireOS() -> "Amazon"
            else -> "Android"
        }
    }

    @JvmStatic
    fun getFirstInstallTime(): Long {
        return try {
            appContext.getPackageInfoCompat().firstInstallTime
        } catch (e: Exception) {
            // On failure the current time is returned, so callers always get a timestamp.
            System.currentTimeMillis()
        }
    }

    // 获取启动Activity的类名
    @JvmStatic
    fun getLaunchClassName(): String {
        return runCatching {
            val launchIntent =
                appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            // Empty when the package has no launcher activity or the lookup fails.
            launchIntent?.component?.className ?: ""
        }.getOrDefault("")
    }

    // 从AndroidManifest.xml的meta-data添加获取数据
    @JvmStatic
    fun getMetaBoolean(key: String, defaultValue: Boolean = false): Boolean {
        // Reads from the application meta-data through the Context extension getMetaData; the
        // default applies when the key is absent.
        return appContext.getMetaData().getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun getMetaInt(key: String, defaultValue: Int = 0): Int {
        return appContext.getMetaData().getInt(key, defaultValue)
    }

    @JvmStatic
    fun getMetaString(key: String, defaultValue: String = ""): String {
        return appContext.getMetaData().getString(key, defaultValue)
    }

    @JvmStatic
    fun getPhoneBrand(): String {
        return android.os.Build.MANUFACTURER.lowercase(Locale.ROOT)
    }

    @JvmStatic
    fun getPluginVersionCode(): Int {
        // Plugin version code comes from meta-data, defaulting to 1 when the key is missing.
        return getMetaInt("cccccccc", 1)
    }

    @JvmStatic
    fun getPluginVersionName(): String {
        // Plugin version name comes from meta-data, defaulting to "1.0.0".
        return getMetaString("vvvvvvvv", "1.0.0")
    }


    @JvmStatic
    fun getSignature(): String {
        var signature = ""
        try {  //获取当前应用程序的签名信息
            // The first signing certificate's char string is hashed with getMD5; any failure or
            // missing signatures leave an empty string.
            val packageInfo = appContext.getPackageInfoCompat(
                flags = PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            if (signatures != null) {
                signature = getMD5(signatures[0]?.toCharsString())
            }
        } catch (e: Exception) {
        }
        return signature
    }

    // 语言
    @JvmStatic
    fun getSystemLanguage(): String {
        // From API 24 the first entry of the preferred locale list is used, earlier the default
        // locale; only the language code is returned, e.g. "en" for en_US.
        val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault()[0]
        } else {
            Locale.getDefault()
        }
        return locale.language
    }

    @JvmStatic
    fun getMD5(str: String?): String { // 如果是null，返回空字符串
        if (str == null) return ""
        var md5 = ""
        try {
            val md: MessageDigest = MessageDigest.getInstance("MD5")
            val strBytes = str.toByteArray(charset = Charsets.UTF_8)
            md.update(strBytes)
            val sb = StringBuffer()
            val digestBytes = md.digest()
            for (digestByte in digestBytes) {
                // Bytes are signed, so negatives get 256 added: byte -1 becomes 255, written "ff".
                val number = digestByte.toInt()
                val value = if (number < 0) {
                    number + 256
                } else {
                    number
                }
                // Values below 16 are padded to two digits, e.g. 10 becomes "0a", so a successful
                // digest yields 32 hex characters.
                if (value < 16) {
                    sb.append("0")
                }
                sb.append(Integer.toHexString(value))
            }
            md5 = sb.toString()
        } catch (_: Exception) {
        }
        return md5
    }

    @JvmStatic
    fun gotoUrl(url: String?) {
        if (url.isNullOrEmpty()) {
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NEW_TASK lets a non-Activity context start the activity; a missing handler or a bad
            // URL is swallowed silently.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        } catch (ex: Exception) {
        }
    }

    @JvmStatic
    fun inProcess(processName: String): Boolean {
        // The comparison is exact, so a process named "pkg:remote" does not match "pkg".
        val p = getCurrentProcessName()
        return p == processName
    }

    @JvmStatic
    fun isAppInstalled(packageName: String?): Boolean {
        if (packageName == null) {
            return false
        }
        return try {
            // Any exception from the lookup, as for a package that is not installed, yields false.
            appContext.getPackageInfoCompat(packageName)
            true
        } catch (e: Exception) {
            false
        }
    }


    @JvmStatic
    fun isFireOS(): Boolean {
        // getPhoneBrand lowercases the manufacturer, so "Amazon" matches in any letter case.
        return getPhoneBrand().contains("amazon")
    }

    @JvmStatic
    fun isHarmonyOS(): Boolean {
        // Runs a getprop command through Tools.exec; any non-empty output is taken to mean
        // Harmony.
        return !TextUtils.isEmpty(Tools.exec("getprop hw_sc.build.platform.version"))
    }

    // 是否是竖屏状态
    @JvmStatic
    fun isPortrait(activity: Activity): Boolean {
        return activity.resources.configuration.orientation ==
                android.content.res.Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun logAll(msg: String) {
        // Longer messages are split between start and end markers, e.g. 4500 characters become
        // chunks of 2000, 2000 and 500; SDKInfo.d discards them all.
        val maxLogSize = 2000
        if (msg.length <= maxLogSize) {
            SDKInfo.d(msg = msg)
            return
        }
        SDKInfo.d(msg = "---start---")
        var i = 0
        while (i < msg.length) {
            val end: Int = Math.min(i + maxLogSize, msg.length)
            val subMsg = msg.substring(i, end)
            SDKInfo.d(msg = subMsg)
            i += maxLogSize
        }
        SDKInfo.d(msg = "---end---")
    }

    fun getAppIcon(): Bitmap? {
        return runCatching {
            val mDrawable = appContext.applicationInfo.loadIcon(appContext.packageManager)
                ?: return@runCatching null
            // Adaptive icons (API 26+) are not BitmapDrawables, so they are drawn onto a new
            // ARGB_8888 bitmap at their intrinsic size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mDrawable is AdaptiveIconDrawable) {
                    val bitmap = Bitmap.createBitmap(
                        mDrawable.intrinsicWidth, mDrawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    mDrawable.setBounds(0, 0, canvas.width, canvas.height)
                    mDrawable.draw(canvas)
                    return@runCatching bitmap
                }
            }
            // Any other drawable type fails this cast, and runCatching turns that into null.
            return@runCatching (mDrawable as BitmapDrawable).bitmap
        }.getOrNull()
    }

    fun getCurrentTimeZone(): Int {
        var calendar = Calendar.getInstance(Locale.getDefault())
        // ZONE_OFFSET is in milliseconds and excludes daylight saving; integer division drops
        // partial hours, e.g. +5:30 gives 5.
        return calendar.get(Calendar.ZONE_OFFSET) / 60 / 60 / 1000
    }

    fun getPhoneMode(): String {
        return android.os.Build.MODEL
    }

    fun getSysVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

}
