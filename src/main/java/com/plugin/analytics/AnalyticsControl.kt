/*
 * Gives Java callers (through @JvmStatic) one static entry point for analytics, forwarding each
 * call to ThinkingTracker, FacebookEvents, FirebaseEvents, AdIdProvider or RemoteConfigManager.
 * Most methods pass their arguments straight through. The few with logic drop null or empty input,
 * reshape JSON before it reaches ThinkingTracker, or send one call to several trackers. setUserId
 * informs three trackers and stores the id in AnalyticsState, which the userId getter reads back.
 * A/B test lists and rewarded-ad actions become ThinkingTracker super properties or the
 * "sdk_ab_testing" and "sdk_rv_event" events.
 */
package com.plugin.analytics

import android.os.Bundle
import android.text.TextUtils

import com.adjust.sdk.OnAttributionChangedListener
import com.google.analytics.AdIdProvider
import com.google.analytics.AnalyticsState
import com.google.analytics.FacebookEvents
import com.google.analytics.FirebaseEvents
import com.google.analytics.RemoteConfigManager
import com.google.analytics.ThinkingTracker
import com.calbetor.lib.base.NetWorkListener
import com.calbetor.lib.base.OnCallBackDelegate
import com.calbetor.lib.base.OnCallBackListener

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

@Suppress("LocalVariableName")
object AnalyticsControl {

    // ---------------- TA ----------------
    @JvmStatic
    fun sendThinkingDataEvent(eventName: String?, properties: String?) {
        // A null or empty name tracks nothing, but properties is passed on as given, even when it
        // is null.
        if (eventName.isNullOrEmpty()) return
        ThinkingTracker.track(eventName, properties)
    }

    @JvmStatic
    fun setUserId(user_id: String?) {
        // An empty id returns before any tracker is called, so AnalyticsState.userId keeps its
        // previous value.
        if (user_id.isNullOrEmpty()) return
        FacebookEvents.setUserId(user_id)
        FirebaseEvents.setUserId(user_id)
        ThinkingTracker.login(user_id)

        // The id is stored only after all three tracker calls. If one of them throws,
        // AnalyticsState is not updated.
        AnalyticsState.userId = user_id
    }

    /**
     * This reads AnalyticsState on every access, so a value written by setUserId shows up at once.
     */
    @JvmStatic
    val userId: String
        get() = AnalyticsState.userId

    @JvmStatic
    fun setDistinctId(distinctId: String?) {
        // Unlike setUserId, there is no empty check here. A null or empty value reaches
        // ThinkingTracker unchanged, and neither AnalyticsState nor any other tracker is updated.
        ThinkingTracker.setAccountId(distinctId)
    }

    @JvmStatic
    val userDistinctId: String
        get() = ThinkingTracker.getDistinctId()

    @JvmStatic
    fun setUserProperties(properties: JSONObject?) {
        // This setter and the three below pass their input straight to ThinkingTracker with no
        // null check. What set, add and set-once mean is decided there.
        ThinkingTracker.userSet(properties)
    }

    @JvmStatic
    fun setAddedProperties(properties: JSONObject?) {
        ThinkingTracker.userAdd(properties)
    }

    @JvmStatic
    fun setAddedProperty(key: String?, value: Number?) {
        ThinkingTracker.userAddNumber(key, value)
    }

    @JvmStatic
    fun setOnceProperties(properties: JSONObject?) {
        ThinkingTracker.userSetOnce(properties)
    }

    // 公共属性设置（后续全部事件自动携带）
    @JvmStatic
    fun setTDPublicEventProperties(jsonData: String?) {
        // Null or empty input returns at once, leaving the super properties unchanged.
        if (jsonData.isNullOrEmpty()) return
        // If the string is not a valid JSON object, the outer runCatching swallows the error, no
        // super properties are set, and nothing is thrown to the caller.
        runCatching {
            val root = JSONObject(jsonData)
            // Only g_tests is altered. If it is missing or not an array, optJSONArray gives null,
            // so no stripping happens, and every other top-level key is passed on as given.
            val array = root.optJSONArray("g_tests")
            array?.let {
                // This inner runCatching lets a non-object entry stop the "keys" stripping without
                // blocking setSuperProperties. Entries before the bad one have already lost
                // "keys", and the rest keep it.
                runCatching {
                    for (index in 0 until it.length()) {
                        val item = it.getJSONObject(index)
                        item.remove("keys")
                    }
                }
            }
            // Example: {"g_tests":[{"test":"a","keys":1}],"v":2} is set as
            // {"g_tests":[{"test":"a"}],"v":2}.
            ThinkingTracker.setSuperProperties(root)
        }
    }

    @JvmStatic
    fun getTDPresetProperty(): String {
        return ThinkingTracker.getPresetProperties()
    }

    @JvmStatic
    fun clearTDPublicEventProperty(propertyName: String?) {
        ThinkingTracker.unsetSuperProperty(propertyName)
    }

    @JvmStatic
    fun clearTDPublicEventProperties() {

        ThinkingTracker.clearSuperProperties()
    }

    @JvmStatic
    fun startABTest(testString: String?): String? {

        val fallback = "[]"
        // Null or empty input unsets sdk_tests and returns the input unchanged, either null or "".
        if (testString.isNullOrEmpty()) {
            ThinkingTracker.unsetSuperProperty("sdk_tests")
            return testString
        }

        // Any parse error, such as input that is not a JSON array, makes getOrElse return "[]".
        return runCatching {
            val array = JSONArray(testString)
            // An empty array also unsets sdk_tests, and the original string is returned.
            if (array.length() == 0) {
                ThinkingTracker.unsetSuperProperty("sdk_tests")
                return@runCatching testString
            }

            val normalized = JSONArray()
            for (index in 0 until array.length()) {
                // Non-object entries are skipped. An entry is kept only when both test and
                // groupName are non-empty (optString gives "" when a field is missing), and its
                // "keys" field is removed.
                val entry = array.optJSONObject(index) ?: continue
                val test = entry.optString("test")
                val groupName = entry.optString("groupName")
                if (test.isNotEmpty() && groupName.isNotEmpty()) {
                    entry.remove("keys")
                    normalized.put(entry)
                }
            }

            // If no entry survives, "[]" is returned and sdk_tests is left as it was, unlike the
            // empty-input cases, which unset it. Example:
            // [{"test":"t1","groupName":"B","keys":[1]},{"test":""}] sets sdk_tests to
            // [{"test":"t1","groupName":"B"}] and returns that array as a string.
            return@runCatching if (normalized.length() != 0) {
                val superProperties = JSONObject()
                superProperties.put("sdk_tests", normalized)
                ThinkingTracker.setSuperProperties(superProperties)
                // The same object that became the super properties is sent as this event's
                // properties string.
                ThinkingTracker.track("sdk_ab_testing", superProperties.toString())
                normalized.toString()
            } else {
                "[]"
            }
        }.getOrElse { fallback }
    }


    // ---------------- FB ----------------
    @JvmStatic
    fun sendFacebookEvent(eventName: String?, properties: Bundle?) {
        FacebookEvents.sendEvent(eventName, properties)
    }

    @JvmStatic
    fun sendPurchaseEvent(value: Double, currency: String?, hint: String?) {
        // One purchase goes to both Facebook and Adjust, and only Facebook receives hint.
        FacebookEvents.sendPurchase(value, currency, hint)
        AdIdProvider.trackPurchase( value, currency)
    }

    @JvmStatic
    fun getDeepLink(): String {
        // This is the stored link that InstallLink.init also reads and forwards.
        return AnalyticsState.deepLinkUrl
    }


    // ---------------- 用户渠道 ----------------
    @JvmStatic
    fun getOnlineTime(): Double {
        return AnalyticsState.onlineMinutes
    }

    @JvmStatic
    fun requestDeepLink(listener: OnCallBackListener?) {
        // InstallLink.fetchDeferredDeepLink passes its own callback through here.
        FacebookEvents.fetchDeepLink(listener)
    }

    @JvmStatic
    fun requestTagMessage(isTest: Boolean, listener: OnCallBackDelegate?) {
        // The adapter forwards failure and success to the caller's delegate. With a null delegate,
        // both results are dropped.
        RemoteConfigManager.requestUserInfo(isTest, object : NetWorkListener {
            override fun onRequestFailed(code: Int, error: String?) {
                if (listener != null) {
                    listener.onFailure(code, error)
                }
            }

            override fun onRequestSuccess(data: String) {
                listener?.onSuccess(data)
            }
        })
    }


    // ---------------- firebase ----------------
    @JvmStatic
    fun sendFirebaseEvent(eventName: String?, bundle: Bundle?) {
        FirebaseEvents.logEvent(eventName, bundle)
    }

    @JvmStatic
    fun sendFirebaseStandardEvent(eventName: String?, bundle: Bundle?) {
        FirebaseEvents.logStandardEvent(eventName, bundle)
    }

    @JvmStatic
    fun setFirebaseUserProperty(name: String?, value: String?) {
        FirebaseEvents.setUserProperty(name, value)
    }


    // ---------------- adjust ----------------
    @JvmStatic
    fun sendAdjustEventWithToken(eventToken: String?) {
        AdIdProvider.trackEventToken(eventToken)
    }

    @JvmStatic
    fun sendAdjustEventWithName(eventName: String?) {
        AdIdProvider.trackEventName(eventName)
    }

    @JvmStatic
    fun setAdjustCallBack(callback: OnAttributionChangedListener?) {
        // Each call replaces the attribution listener on the Adjust instance, and a null callback
        // is passed on as is.
        AdIdProvider.adjustInstance().setAttributionListener(callback)
    }


    // ---------------- Reward ----------------

    @JvmStatic
    fun sendAdSenseShow(senseName: String) {
        // These helpers build the sense as senseName or senseName_buttonName, with the act show,
        // show_ad, click or done. Example: sendAdSenseShowAd("shop","coin") tracks sense
        // "shop_coin" with act "show_ad".
        sendRewardEvent(senseName, "show")
    }

    @JvmStatic
    fun sendAdSenseButtonShow(senseName: String, buttonName: String) {
        sendRewardEvent("${senseName}_$buttonName", "show")
    }

    @JvmStatic
    fun sendAdSenseShowAd(senseName: String, buttonName: String) {
        sendRewardEvent("${senseName}_$buttonName", "show_ad")
    }

    @JvmStatic
    fun sendAdSenseButtonClick(senseName: String, buttonName: String) {
        sendRewardEvent("${senseName}_$buttonName", "click")
    }

    @JvmStatic
    fun sendAdSenseRewarded(senseName: String, buttonName: String) {
        sendRewardEvent("${senseName}_$buttonName", "done")
    }

    fun sendRewardEvent(sdk_rv_sense: String?, sdk_rv_act: String?) {
        // A null or empty sense or act sends no event.
        if (TextUtils.isEmpty(sdk_rv_sense) || TextUtils.isEmpty(sdk_rv_act)) return

        val rewardProps = JSONObject()
        // If a put throws, the event is still tracked with whichever fields were added before the
        // error.
        runCatching {
            rewardProps.put("sdk_rv_sense", sdk_rv_sense)
            rewardProps.put("sdk_rv_act", sdk_rv_act)
        }


        ThinkingTracker.track("sdk_rv_event", rewardProps.toString())
    }

    // ---------------- setting ----------------
    @JvmStatic
    fun requestConstConfig(isTest: Boolean, params: String?, callback: OnCallBackListener) {
        // Unlike most listener parameters in this object, callback is non-nullable here.
        RemoteConfigManager.fetchGameConstants(isTest, params, callback)
    }

}
