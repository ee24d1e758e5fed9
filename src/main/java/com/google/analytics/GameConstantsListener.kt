/*
 * Handles the game-constants response. A body that parses is cached as app data and applied with
 * debug set to false; otherwise the cached app data is used. The callback then receives the
 * "ConfigConstant" object as a string.
 */
package com.google.analytics

import com.calbetor.lib.base.NetWorkListener
import com.calbetor.lib.base.OnCallBackListener
import com.calbetor.lib.base.kotlin.toJson
import org.json.JSONObject

class GameConstantsListener(private val callback: OnCallBackListener) : NetWorkListener {
    override fun onRequestFailed(code: Int, msg: String?) {
        RemoteConfigManager.logDebug("GameConst.failed:code=$code,msg=$msg")
        val json = AnalyticsState.readAppData().toJson()
        RemoteConfigManager.applyConfig(false, json)
        // The callback gets null when the cached data has no "ConfigConstant" object.
        val result = json.optJSONObject("ConfigConstant")?.toString()
        callback.onCallBack(result)
    }

    override fun onRequestSuccess(data: String) {
        RemoteConfigManager.logDebug("GameConst.success")
        val parsed: JSONObject? = try {
            val jsonObject = JSONObject(data)
            AnalyticsState.saveAppData(data)
            jsonObject
        } catch (e: Throwable) {
            null
        }
        val fallback = AnalyticsState.readAppData().toJson()
        val json: JSONObject = parsed ?: fallback
        RemoteConfigManager.applyConfig(false, json)
        val result = json.optJSONObject("ConfigConstant")?.toString()
        callback.onCallBack(result)
    }
}
