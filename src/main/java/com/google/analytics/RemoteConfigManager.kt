/*
 * Gathers device and user details, posts them to endpoints named in the app's metadata, and
 * applies the returned configuration to the analytics state. For ads, a user-info post to the tag
 * endpoint comes first. Its listener then posts device info plus the collected tags for the ad
 * config, and that listener calls applyConfig and the caller's callback. Game constants use a
 * single device-info post. applyConfig is synchronized so that calls from the ad and game-constant
 * listeners do not interleave.
 */
package com.google.analytics

import com.plugin.analytics.AnalyticsControl
import com.calbetor.lib.base.NetWorkHelper
import com.calbetor.lib.base.NetWorkListener
import com.calbetor.lib.base.OnCallBackListener
import com.calbetor.lib.base.kotlin.AppUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程配置管理器：携带设备信息请求广告标签、广告配置与游戏常量，并应用返回的配置
 */
object RemoteConfigManager {

    /**
     * Read only when adControllerAvailable is first evaluated, so changing it afterwards does not
     * change the cached result.
     */
    var enabled: Boolean = true

    private val adSDKAvailable: Boolean
        get() = enabled && AppUtil.canGetClass("com.plugin.sdk.AdController")

    // 首次访问时确定，之后不再变化
    private val adControllerAvailable: Boolean by lazy { adSDKAvailable }

    fun isAdControllerAvailable(): Boolean = adControllerAvailable

    // ───── 对外接口 ─────

    /** debug=true 走测试地址，debug=false 走正式地址 */
    fun fetchAdConfig(debug: Boolean, tags: List<String>, callBack: (JSONObject) -> Unit) {
        postDeviceInfo(debug, JSONObject(), tags, AdConfigListener(callBack))
    }

    /**
     * 应用配置：debug 为 true 或 Ad 模块不可用时完整加载并保存，
     * 否则只应用分组配置并刷新
     *
     * @param json 接口返回的配置数据
     */
    @Synchronized
    fun applyConfig(debug: Boolean, json: JSONObject) {
        // Only the debug path forces group C. Every path refreshes, but only the paths that call
        // loadConfig also save. AdConfigListener always passes true and GameConstantsListener
        // always passes false, so ad config always takes the full-load path, while game constants
        // depend on adControllerAvailable.
        if (debug) {
            AnalyticsState.loadConfig(json)
            AnalyticsState.applyGroupC(json, force = true)
            ConfigLoader.refresh()
            ConfigLoader.save()
        } else {
            if (adControllerAvailable) {
                AnalyticsState.applyGroupC(json, force = false)
                ConfigLoader.refresh()
            } else {
                AnalyticsState.loadConfig(json)
                AnalyticsState.applyGroupC(json, force = false)
                ConfigLoader.refresh()
                ConfigLoader.save()
            }
        }
    }

    /** 获取广告标签: requestUserInfo → fetchAdConfig */
    fun fetchAdTags(debug: Boolean, tags: List<String>, onResult: (JSONObject) -> Unit) {
        // The copy lets AdTagsListener append server tags without changing the caller's list. The
        // same copy, now holding both sets of tags, is sent with the ad-config request.
        val tagList = ArrayList<String>().apply { addAll(tags) }
        requestUserInfo(debug, AdTagsListener({ fetchAdConfig(debug, tagList, onResult) }, tagList))
    }

    /** 获取游戏常量: postDeviceInfo → applyConfig + onCallBack(ConfigConstant) */
    fun fetchGameConstants(debug: Boolean, originalData: String?, callback: OnCallBackListener) {
        // A null or unparseable originalData makes the !! or the parse throw, which is caught. It
        // falls back to an empty object that postDeviceInfo then fills.
        val json = try { JSONObject(originalData!!) } catch (e: Throwable) { JSONObject() }
        postDeviceInfo(debug, json, emptyList(), GameConstantsListener(callback))
    }

    // ───── 中间层：请求流程 ─────

    /** 获取 AdId → 携带用户信息 POST 到 url_tag 地址 */
    fun requestUserInfo(debug: Boolean, listener: NetWorkListener) {
        val url = AppUtil.getMetaString(if (debug) "url_tag_debug" else "url_tag")
        // The post is made inside the ad-id callback, so it waits for that lookup. An empty adId
        // simply leaves out ajUserId.
        AdIdProvider.fetchAdjustAdId { adId ->
            postUserInfo(url, listener, adId)
        }
    }

    fun postUserInfo(url: String?, listener: NetWorkListener, adId: String) {
        val json = JSONObject()
        // An exception stops further fields from being added, but the request still goes out with
        // whatever was set.
        try {
            json.put("taDistinctId", ThinkingTracker.getDistinctId())
            if (adId.isNotEmpty()) {
                json.put("ajUserId", adId)
            }
            val accountId = AnalyticsState.userId
            if (accountId.isNotEmpty()) {
                json.put("accountId", accountId)
            }
        } catch (ignored: Throwable) {
        }
        NetWorkHelper.makeHttpPostRequest(NetWorkHelper.log1(url), false, json, listener)
    }

    fun postDeviceInfo(debug: Boolean, originalData: JSONObject?, tagList: List<String>?, listener: NetWorkListener?) {
        // The passed object is changed in place, so the parsed data from fetchGameConstants gains
        // these device fields. Each field has its own try, so one failing getter does not drop the
        // others.
        val json = originalData ?: JSONObject()

        try {
            json.put("os", AppUtil.getDeviceOS().lowercase())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("os_ver", AppUtil.getSysVersion().lowercase())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("product", AppUtil.getPhoneBrand().lowercase())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("device_name", AppUtil.getPhoneMode().lowercase())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("lan", AppUtil.getSystemLanguage().lowercase())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("time_zone", AppUtil.getCurrentTimeZone())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("sdk_ver", AppUtil.getPluginVersionName())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("sdk_code", AppUtil.getPluginVersionCode())
        } catch (ignored: Throwable) {
        }

        try {
            json.put("distinct", AnalyticsControl.userDistinctId)
        } catch (ignored: Throwable) {
        }

        try {
            json.put("purchase_count", AnalyticsState.purchaseCount)
        } catch (ignored: Throwable) {
        }

        try {
            json.put("purchase_sum", AnalyticsState.purchaseSum)
        } catch (ignored: Throwable) {
        }

        try {
            json.put("playday", AnalyticsState.playDay)
        } catch (ignored: Throwable) {
        }

        try {
            json.put("device_id", ThinkingTracker.getDeviceId())
        } catch (ignored: Throwable) {
        }

        try {
            // Game-constant requests pass an empty list, so they send an empty array here.
            json.put("tags", JSONArray(tagList))
        } catch (ignored: Throwable) {
        }

        val host = AppUtil.getMetaString(if (debug) "url_ad_debug" else "url_ad")
        NetWorkHelper.makeHttpPostRequest(NetWorkHelper.log1(host), true, json, listener)
    }

    fun logDebug(msg: Any) {
        AnalyticsLogger.logTag("Network", msg)
    }
}
