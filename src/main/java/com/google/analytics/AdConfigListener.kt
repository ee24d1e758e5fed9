/*
 * Handles the ad-config response. A body that parses is cached, then applied with debug set to
 * true and passed to the callback. A failed request or a body that does not parse falls back to
 * the cached ad data instead.
 */
package com.google.analytics

import com.calbetor.lib.base.NetWorkListener
import com.calbetor.lib.base.kotlin.toJson
import org.json.JSONObject

class AdConfigListener(private val callback: (JSONObject) -> Unit) : NetWorkListener {
    override fun onRequestFailed(code: Int, msg: String?) {
        RemoteConfigManager.logDebug("AdConfig.failed:code=$code,msg=$msg")
        val json = AnalyticsState.readAdData().toJson()
        RemoteConfigManager.applyConfig(true, json)
        callback(json)
    }

    override fun onRequestSuccess(data: String) {
        RemoteConfigManager.logDebug("AdConfig.success")
        val parsed: JSONObject? = try {
            val jsonObject = JSONObject(data)
            // Saved only after the parse succeeds, so a malformed body never overwrites the cache.
            AnalyticsState.saveAdData(data)
            jsonObject
        } catch (e: Throwable) {
            null
        }
        val fallback = AnalyticsState.readAdData().toJson()
        val json: JSONObject = parsed ?: fallback
        RemoteConfigManager.applyConfig(true, json)
        callback(json)
    }
}
