/*
 * Wraps a shared ThinkingAnalyticsSDK instance. init stores the key, server URL and debug flag and
 * caches app details, then touches sdk, whose lazy creation reads those stored values, so init
 * must come before any other sdk access. Until init sets initialized, the other calls return early
 * or give empty results, except setAccountId and the sdk getter. track adds a set of common
 * properties to each event, and before that it refreshes day counters kept in AnalyticsState and
 * sends any changes as user properties.
 */
package com.google.analytics

import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.calbetor.lib.base.appContext
import com.calbetor.lib.base.kotlin.AppUtil
import com.calbetor.lib.base.kotlin.toJson
import java.util.Date
import org.json.JSONObject

object ThinkingTracker {

    /**
     * Built on first access, so the key, URL and debug mode in effect at that moment are fixed for
     * the life of the instance.
     */
    private val sdkLazy: ThinkingAnalyticsSDK by lazy { createSdk() }

    private var appKey: String? = null
    private var serverUrl: String? = null
    private var debugMode = false
    private var initialized = false
    private var pluginVersionCode = 0
    private var appVersionCode = 0
    private var lastCheckTime = 0L
    private var accountId: String? = null
    private var packageName = ""
    private var pluginVersionName = ""
    private var systemLanguage = ""
    private val autoTrackTypes: List<ThinkingAnalyticsSDK.AutoTrackEventType> = listOf(
        ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL,
        ThinkingAnalyticsSDK.AutoTrackEventType.APP_START,
        ThinkingAnalyticsSDK.AutoTrackEventType.APP_END,
        ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH
    )

    fun createSdk(): ThinkingAnalyticsSDK {
        val config = TDConfig.getInstance(appContext, appKey, serverUrl)
        if (debugMode) {
            config.setMode(TDConfig.ModeEnum.DEBUG)
            ThinkingAnalyticsSDK.enableTrackLog(true)
        }
        return ThinkingAnalyticsSDK.sharedInstance(config)
    }

    fun init(appKey: String, serverUrl: String, debugMode: Boolean) {
        this.appKey = appKey
        this.serverUrl = serverUrl
        this.debugMode = debugMode
        this.initialized = true
        this.packageName = appContext.packageName

        this.pluginVersionName = AppUtil.getPluginVersionName()
        this.pluginVersionCode = AppUtil.getPluginVersionCode()
        this.appVersionCode = AppUtil.getAppVersionCode()
        this.systemLanguage = AppUtil.getSystemLanguage()

        // Only an account id set through setAccountId before init is passed to identify here.
        if (!accountId.isNullOrEmpty()) {
            sdk.identify(accountId)
        }

        sdk.enableAutoTrack(autoTrackTypes)
        // Aligns event timestamps with network time instead of the device clock.
        ThinkingAnalyticsSDK.calibrateTimeWithNtp("time.apple.com")

        // If one put fails, runCatching stops the rest, but keys already added are still sent.
        val userProps = JSONObject().apply {
            runCatching {
                put("sdk_update_version", AppUtil.getAppVersionName())
                put("sdk_update_version_build", AppUtil.getAppVersionCode())
                put("sdk_update_date", Date())
                put("sdk_play_day", AnalyticsState.playDay)
                put("sdk_retention_day", AnalyticsState.launchCount)
                put("sdk_system_device", AppUtil.getDeviceOS())
            }
        }
        this.userSet(userProps)
    }

    fun setAccountId(value: String?) {
        this.accountId = value
    }

    val sdk: ThinkingAnalyticsSDK get() = sdkLazy

    fun userSet(properties: JSONObject?) {
        // Null or empty objects are skipped, and so is any call before init.
        if (properties == null || properties.length() == 0 || !initialized) return
        sdk.user_set(properties)
    }

    /**
     * Returns empty both before init and when the SDK has no id.
     */
    fun getDistinctId(): String = if (!initialized) "" else sdk.getDistinctId() ?: ""

    /**
     * A NaN offset is reported as null.
     */
    fun getZoneOffset(): Double? = if (!initialized) null else sdk.getPresetProperties().zoneOffset.takeIf { !it.isNaN() }

    fun getDeviceId(): String = if (!initialized) "" else sdk.getDeviceId() ?: ""

    fun login(accountId: String) {
        if (!initialized) return
        sdk.login(accountId)
    }

    fun userSetOnce(properties: JSONObject?) {
        if (properties == null || properties.length() == 0 || !initialized) return
        sdk.user_setOnce(properties)
    }

    fun setSuperProperties(properties: JSONObject) {
        if (!initialized) return
        sdk.setSuperProperties(properties)
    }

    fun getPresetProperties(): String = if (!initialized) "" else sdk.getPresetProperties().toEventPresetProperties().toString()

    fun userAdd(properties: JSONObject?) {
        if (properties == null || properties.length() == 0 || !initialized) return
        sdk.user_add(properties)
    }

    fun userAddNumber(property: String?, value: Number?) {
        // For example, ("coins", 5) becomes {"coins":5}; userAdd still applies the init check.
        if (property.isNullOrEmpty() || value == null) return
        val props = JSONObject().apply { runCatching { put(property, value) } }
        userAdd(props)
    }

    fun track(name: String, params: String?) {
        AnalyticsLogger.logTag("TD", "name=$name,params=$params")
        // Logging happens before this guard, so dropped events still appear in the log.
        if (!initialized || name.isEmpty()) return
        // Day changes are pushed as user properties before the event itself is sent.
        refreshDayStats(true)

        val props = params.toJson()

        // put replaces any same-named key from params, so these common values win.
        runCatching {
            props.put("lan", systemLanguage)
            props.put("pn", packageName)
            props.put("app_code", appVersionCode)
            props.put("tf_plugin_version", pluginVersionName)
            props.put("sdk_code", pluginVersionCode)
            props.put("idfa", AppUtil.getAdvertisingId())
            props.put("groupA", AnalyticsState.groupA)
            props.put("groupC", AnalyticsState.groupC)
            props.put("sdk_play_day", AnalyticsState.playDay)
            props.put("sdk_retention_day", AnalyticsState.launchCount)
        }

        sdk.track(name, props)
    }

    fun unsetSuperProperty(property: String?) {
        if (property.isNullOrEmpty() || !initialized) return
        sdk.unsetSuperProperty(property)
    }

    fun clearSuperProperties() {
        if (!initialized) return
        sdk.clearSuperProperties()
    }

    // Updates the play-day and retention-day counters, at most once per calculateDateCd seconds.
    fun refreshDayStats(sendReport: Boolean) {
        val now = System.currentTimeMillis()
        // With calculateDateCd of 60, the window is 60000 ms, and a call 30 s after the last check
        // returns. Because lastCheckTime starts at 0, the first call always proceeds.
        if (now - lastCheckTime < (AnalyticsState.calculateDateCd * 1000).toLong()) return
        lastCheckTime = now

        val updates = JSONObject()
        val startTime = AnalyticsState.lastOpenTime

        // A positive gap count since lastOpenTime adds one play day. It then moves lastOpenTime
        // and startTime to now and saves them, so the next gap is measured from this point.
        if (AppUtil.getDataGapCount(startTime, now) > 0) {
            AnalyticsState.playDay += 1
            AnalyticsState.lastOpenTime = now
            AnalyticsState.startTime = now
            AnalyticsState.saveStartData()
            runCatching { updates.put("sdk_play_day", AnalyticsState.playDay) }
        }

        // The retention count is recomputed from install time, and only a changed value is
        // reported.
        val dayCount = AppUtil.getDataGapCount(AnalyticsState.installTime, now)
        if (AnalyticsState.launchCount != dayCount) {
            AnalyticsState.launchCount = dayCount
            runCatching { updates.put("sdk_retention_day", AnalyticsState.launchCount) }
        }

        // When sendReport is false, the counters still update locally, but nothing is sent.
        if (updates.length() != 0 && sendReport) {
            userSet(updates)
        }
    }

}
