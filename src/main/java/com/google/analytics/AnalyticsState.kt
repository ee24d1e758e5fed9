/*
 * Holds the process-wide analytics state in one object: install and device identity, purchase and
 * ad revenue totals, online time, experiment groups and remote config values. At start-up,
 * loadState fills the fields from the "start_data" preferences entry, or from a "local_data" file
 * when that entry is empty. buildStateJson and saveStartData write the fields back under the same
 * keys. loadConfig copies values out of a remote config object once per process, guarded by
 * initialized. The setters of inEu, deviceId and userId mirror each value into BaseDataBridge.
 */
package com.google.analytics

import android.content.Context
import com.plugin.analytics.UAEventTools
import com.calbetor.lib.base.FileHelper
import com.calbetor.lib.base.SharedPreferencesUtils
import com.calbetor.lib.base.appContext
import com.calbetor.lib.base.kotlin.AppUtil
import com.calbetor.lib.base.kotlin.BaseDataBridge
import com.calbetor.lib.base.kotlin.toJson
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object AnalyticsState {
    val filesDirPath: String by lazy { getAppFilesDir() }

    /**
     * Read at object initialisation, so the lazy filesDirPath is forced at once and
     * appContext must already hold a context before AnalyticsState is first touched.
     */
    val adDataPath: String = filesDirPath + "/ad_data"
    val appDataPath: String = filesDirPath + "/app_data.t"
    val payingCachePath: String = filesDirPath + "/2.dat"
    val localDataPath: String = filesDirPath + "/l.dat"
    val pingDataPath: String = filesDirPath + "/ping.dat"

    private fun getAppFilesDir(): String {
        return appContext.filesDir.path
    }

    var installTime: Long = 0
    /**
     * Assigning through this property keeps BaseDataBridge.isInEu in step, and loadConfig sets it
     * this way.
     */
    var inEu: Boolean = false
        set(value) {
            field = value
            BaseDataBridge.isInEu = value
        }
    var playDay: Int = 0
    var launchCount: Int = 0
    var lastOpenTime: Long = 0

    /**
     * loadState sets this to the current time and it is saved as "lastOpenDate", so on the next
     * launch lastOpenTime holds this launch's start.
     */
    var startTime: Long = 0

    /**
     * While this is false, tickOnlineTime counts nothing.
     */
    var online: Boolean = false

    var onLineCount: Int = 0

    var onLineAllTime: Double = 0.0

    /**
     * Adds the folded units to the unfolded fraction, e.g. onLineAllTime 3.0 and onLineCount 30
     * give 3.5.
     */
    val onlineMinutes: Double
        get() = onLineAllTime + onLineCount / 60.0

    var purchaseSum: Double = 0.0

    var purchaseCount: Int = 0

    var firebaseAdImpressTotal: Double = 0.0

    var adLtvPrice: Double = 0.0

    var oldDevice: Boolean = false

    var firstTracking: Boolean = true

    /**
     * The string "null" is the default both here and when config or saved state lacks a
     * weightGroup.
     */
    var groupA: String = "null"

    var groupC: String = "null"

    var groupCApplied: Boolean = false

    var policyAge: Int = 0

    var calculateDateCd: Double = 1.0

    var deviceId: String = ""
        set(value) {
            field = value
            BaseDataBridge.deviceId = value
        }

    var userId: String = ""
        set(value) {
            field = value
            BaseDataBridge.userId = value
        }

    var deepLinkUrl: String = ""

    var referrerCache: String = ""

    var installReference: String = ""

    var adjustEventTokens: JSONObject = JSONObject()

    var refParams: Map<String, String> = emptyMap()

    var adjustEventWindowPeriod: Int = 90

    var lastEvent: String = ""

    /**
     * The first loadConfig call sets this, and every later call returns without changing any
     * field.
     */
    val initialized = AtomicBoolean(false)

    var firstPurchaseTracking: Boolean = true

    var mtfEventValues: JSONObject = JSONObject()

    var universalPoints: JSONObject = JSONObject()

    var universalPointsPlatform: String = ""

    var adTotalPrices: JSONObject = JSONObject()

    var facebookTotalPrices: JSONObject = JSONObject()

    var appsflyerTotalPrices: JSONObject = JSONObject()

    var logLtvData: JSONObject = JSONObject()

    var ecpmEventData: JSONObject = JSONObject()

    // Every 60 ticks are folded into onLineAllTime.
    fun tickOnlineTime() {
        if (!online) {
            return
        }

        onLineCount++
        val count = onLineCount
        // Usually count reaches exactly 60, but a restored onLineCount can be larger: if 125 was
        // loaded, one tick makes 126, which leaves 6, adds 2.0 to onLineAllTime and still runs
        // onLinePlay only once.
        if (count >= 60) {
            onLineCount = count % 60
            onLineAllTime += (count / 60).toDouble()
            UAEventTools.onLinePlay()
        }
    }

    fun readAdData(): String {
        // A null from readCfgFile becomes an empty string, and readAppData does the same.
        return FileHelper.readCfgFile(adDataPath) ?: ""
    }

    fun readAppData(): String {
        return FileHelper.readCfgFile(appDataPath) ?: ""
    }

    fun saveStartData() {
        // Writes to the same preferences name and key that loadState reads first.
        val sharedPreferencesUtils = SharedPreferencesUtils(appContext, "start_data")
        sharedPreferencesUtils.put("start_data", buildStateJson().toString())
        sharedPreferencesUtils.commit()
    }

    /**
     * Returns the running total after the addition; a negative amount lowers it.
     */
    fun addPurchaseSum(amount: Double): Double {
        purchaseSum += amount
        return purchaseSum
    }

    fun addPurchaseCount(amount: Int): Int {
        purchaseCount += amount
        return purchaseCount
    }

    /**
     * Each put is wrapped on its own, so a failing one, such as a NaN or infinite double that
     * org.json rejects, drops only that key. Keys, spellings included, must match those read in
     * loadState or the value is lost on reload.
     */
    fun buildStateJson(): JSONObject {
        val root = JSONObject()
        runCatching { root.put("firstPurchaseTracking", firstPurchaseTracking) }
        runCatching { root.put("purchaseSum", purchaseSum) }
        runCatching { root.put("purchaseCount", purchaseCount) }
        runCatching { root.put("groupA", groupA) }
        runCatching { root.put("groupC", groupC) }
        runCatching { root.put("firstTracking", firstTracking) }
        runCatching { root.put("policyAge", policyAge) }
        // Written from startTime but read back into lastOpenTime.
        runCatching { root.put("lastOpenDate", startTime) }
        runCatching { root.put("aDTotalPrices", adTotalPrices) }
        runCatching { root.put("aDFacebookTotalPrices", facebookTotalPrices) }
        runCatching { root.put("aDAppsfyerTotalPrices", appsflyerTotalPrices) }
        runCatching { root.put("deepLinkUrl", deepLinkUrl) }
        runCatching { root.put("oldDevice", true) }
        runCatching { root.put("installReference", installReference) }
        runCatching { root.put("playDay", playDay) }
        runCatching { root.put("installTime", installTime) }
        runCatching { root.put("deviceId", deviceId) }
        runCatching { root.put("userId", userId) }
        runCatching { root.put("mTFEventVaule", mtfEventValues) }
        runCatching { root.put("onLineCount", onLineCount) }
        runCatching { root.put("onLineAllTime", onLineAllTime) }
        runCatching { root.put("ecpmEventData", ecpmEventData) }
        runCatching { root.put("firebaseADImpressTotalPrices", firebaseAdImpressTotal) }
        runCatching { root.put("adLtvPrice", adLtvPrice) }
        runCatching { root.put("isLogLtv", logLtvData) }
        return root
    }

    fun applyGroupC(config: JSONObject, force: Boolean) {
        // Without force only the first call takes effect; force re-reads the group even after it
        // was applied.
        if (!force && groupCApplied) {
            return
        }

        val configConstant = config.optJSONObject("ConfigConstant") ?: JSONObject()
        // A missing ConfigConstant or weightGroup sets groupC to "null" yet still marks it
        // applied.
        groupC = configConstant.optString("weightGroup", "null")
        groupCApplied = true
    }

    fun loadConfig(json: JSONObject) {
        val config = json.optJSONObject("config") ?: JSONObject()
        val constant = json.optJSONObject("ConfigConstant") ?: JSONObject()

        // This check comes after config and constant are read, so those lookups run on every call,
        // but only the first call stores anything.
        if (!initialized.compareAndSet(false, true)) {
            return
        }

        groupA = config.optString("weightGroup", "null")
        universalPoints = toJson(constant.optString("ua_universal_points"))
        universalPointsPlatform = constant.optString("ua_universal_points_platform")
        // A missing value gives 0.0, and anything below 1.0, e.g. 0.5, is raised to 1.0.
        calculateDateCd = constant.optDouble("calculateDateCD", 0.0).coerceAtLeast(1.0)
        adjustEventTokens = toJson(constant.optString("ua_adjust_event_tokens"))

        // Only the string "1" counts as in the EU; a missing key reads as "0".
        inEu = constant.optString("_inEU_", "0") == "1"
        // A missing key gives 90, and smaller values are raised to at least 8, e.g. 5 becomes 8.
        adjustEventWindowPeriod = constant
            .optInt("ua_adjust_event_window_period", 90)
            .coerceAtLeast(8)

        // Builds a map from each non-empty value of a "ref_"-prefixed key to that key with "ref_"
        // removed, e.g. "ref_fb":"abc" gives "abc" to "fb". If two keys share a value, the one
        // seen later wins.
        refParams = constant.keys()
            .asSequence()
            .filter { it.isRefKey() }
            .mapNotNull { constant.toRefPair(it) }
            .toMap()
    }

    fun saveAppData(content: String) {
        // When content parses as JSON with a ConfigConstant object, a "_localData" marker is added
        // before saving. If it does not parse, the raw content is saved as given.
        val contentToSave = runCatching {
            val json = JSONObject(content)
            json.optJSONObject("ConfigConstant")?.apply {
                put("_localData", "true")
            }
            json.toString()
        }.getOrDefault(content)

        FileHelper.saveCfgFile(appDataPath, contentToSave)
    }

    fun saveAdData(content: String) {
        // Stores the content unchanged, unlike saveAppData.
        FileHelper.saveCfgFile(adDataPath, content)
    }

    fun loadState(context: Context) {
        startTime = System.currentTimeMillis()

        var startDataString = SharedPreferencesUtils(context, "start_data")
            .get("start_data", "")

        // Falls back to the "local_data" file under the files directory, which is a different file
        // from localDataPath.
        if (startDataString.isNullOrEmpty()) {
            startDataString = FileHelper.readCfgFile(context.filesDir.path + "/local_data")
        }

        // If both sources are empty, the null string makes the !! throw inside runCatching, so an
        // empty object is used and every field takes its default.
        val startData = runCatching { JSONObject(startDataString!!) }.getOrDefault(JSONObject())

        firstPurchaseTracking = startData.optBoolean("firstPurchaseTracking", true)
        purchaseSum = startData.optDouble("purchaseSum", 0.0)
        purchaseCount = startData.optInt("purchaseCount")
        groupA = startData.optString("groupA", "null")
        groupC = startData.optString("groupC", "null")
        firstTracking = startData.optBoolean("firstTracking", true)
        policyAge = startData.optInt("policyAge")
        lastOpenTime = startData.optLong("lastOpenDate")
        adTotalPrices = startData.optJSONObject("aDTotalPrices") ?: JSONObject()
        facebookTotalPrices = startData.optJSONObject("aDFacebookTotalPrices") ?: JSONObject()
        appsflyerTotalPrices = startData.optJSONObject("aDAppsfyerTotalPrices") ?: JSONObject()
        deepLinkUrl = startData.optString("deepLinkUrl")
        oldDevice = startData.optBoolean("oldDevice", false)
        playDay = startData.optInt("playDay")
        installTime = startData.optLong("installTime")

        // Zero means no install time was saved: an oldDevice takes AppUtil.getFirstInstallTime(),
        // and any other device takes the current time.
        if (installTime == 0L) {
            installTime = if (oldDevice) {
                AppUtil.getFirstInstallTime()
            } else {
                System.currentTimeMillis()
            }
        }

        deviceId = startData.optString("deviceId")
        // A new random UUID is made when none was saved. The setter passes it on to
        // BaseDataBridge, and it is stored only by the next saveStartData.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString()
        }

        userId = startData.optString("userId")
        installReference = startData.optString("installReference")
        mtfEventValues = startData.optJSONObject("mTFEventVaule") ?: JSONObject()
        onLineCount = startData.optInt("onLineCount", 0)
        onLineAllTime = startData.optDouble("onLineAllTime", 0.0)
        ecpmEventData = startData.optJSONObject("ecpmEventData") ?: JSONObject()
        firebaseAdImpressTotal = startData.optDouble("firebaseADImpressTotalPrices", 0.0)
        adLtvPrice = startData.optDouble("adLtvPrice", 0.0)
        logLtvData = startData.optJSONObject("isLogLtv") ?: JSONObject()
    }

    private fun String.isRefKey(): Boolean {
        return startsWith("ref_")
    }

    private fun JSONObject.toRefPair(key: String): Pair<String, String>? {
        val value = optString(key)
        if (value.isEmpty()) {
            return null
        }

        // replace removes every "ref_" in the key, not only the prefix, so "ref_a_ref_b" becomes
        // "a_b".
        return Pair(value, key.replace("ref_", ""))
    }
}
