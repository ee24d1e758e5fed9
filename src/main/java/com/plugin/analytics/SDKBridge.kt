package com.plugin.analytics

import android.os.Bundle

import com.google.analytics.AdIdProvider
import com.google.analytics.AnalyticsState
import com.google.analytics.FacebookEvents
import com.google.analytics.RemoteConfigManager

import org.json.JSONObject

object SDKBridge {

    /**
     * 获取 Adjust ad id (异步)
     *  - 结果将在回调中返回
     */
    fun getAdjustAdId(callback: (adid: String) -> Unit) {
        // The callback is invoked by AdIdProvider, not here, and may run later.
        AdIdProvider.fetchAdjustAdId(callback)
    }

    /**
     * 请求远端广告配置。
     */
    fun requestAdConfig(isTest: Boolean, tags: List<String>, onResult: (JSONObject) -> Unit) {
        RemoteConfigManager.fetchAdTags(isTest, tags, onResult)
    }

    /**
     * 发送 Facebook 事件。
     *
     * @param key 事件名称
     * @param paraJson extras 参数。
     */
    fun sendFacebookEvent(key: String, value: Double, paraJson: Bundle?) {
        FacebookEvents.sendEventWithValue(key, value, paraJson)
    }

    fun sendAdjustRevenueEvent(token: String?, revenue: Double, currency: String) {
        AdIdProvider.trackRevenue(token, revenue, currency)
    }

    /**
     * 仅对已配置的事件名发送 Facebook 购买事件。
     */
    fun sendFacebookPurchaseEventWithName(eventName: String?, purchasePrice: Double, currencyType: String?) {
        // The purchase is sent only when the event name is a key in the refParams
        // map. Other names are ignored.
        if (AnalyticsState.refParams.containsKey(eventName)) {
            FacebookEvents.sendPurchase(purchasePrice, currencyType, null)
        }
    }
}
