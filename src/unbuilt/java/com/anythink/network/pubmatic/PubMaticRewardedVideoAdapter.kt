/*
 * Bridges a PubMatic rewarded ad to the host's custom reward video adapter. Each load parses the
 * slot_id JSON into publisher, profile and ad unit ids and asks the SDK factory for a
 * POBRewardedAd. Its load results go to mLoadListener, and its open, click, reward, close and show
 * failure events go to mImpressionListener, before loading starts. isAdReady and show act on the
 * held ad, which the next load replaces and destory releases.
 */
package com.anythink.network.pubmatic

import android.app.Activity
import android.content.Context

import com.anythink.rewardvideo.unitgroup.api.CustomRewardVideoAdapter
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBReward
import com.pubmatic.sdk.rewardedad.POBRewardedAd

import org.json.JSONObject

class PubMaticRewardedVideoAdapter : CustomRewardVideoAdapter() {

    private var placementId = ""
    private var rewardedAd: POBRewardedAd? = null


    override fun loadCustomNetworkAd(
        context: Context,
        serverExtra: MutableMap<String, Any>,
        localExtra: MutableMap<String, Any>
    ) {
        // slot_id is a JSON string; an unparsable value falls back to an empty object
        val slotIdJson =
            runCatching { JSONObject(serverExtra["slot_id"] as? String) }.getOrDefault(JSONObject())
        val publisherId = slotIdJson.optString("publisher_id")
        // profile_id becomes 0 when missing or unparseable, and the string ids become empty
        // strings.
        val profileId = slotIdJson.optInt("profile_id", 0)
        val adUnitId = slotIdJson.optString("adunit_id", "")
        // For publisher p1, profile 12 and ad unit u this gives p1-12-u, and an empty slot_id
        // object gives -0-.
        placementId = "${publisherId}-$profileId-$adUnitId"

        logInfo("placementId=$placementId")

        // The factory may return null; then no listener is set, no load starts and the load
        // fails at once.
        val ad = POBRewardedAd.getRewardedAd(context, publisherId, profileId, adUnitId)
        if (ad == null) mLoadListener.onAdLoadError("onAdFailedToLoad", "rewardedAd is null")
        ad?.setListener(object : POBRewardedAd.POBRewardedAdListener {
            override fun onAdReceived(rewardedAd: POBRewardedAd) {
                logInfo("onAdCacheLoaded")
                mLoadListener.onAdCacheLoaded()
            }

            override fun onAdFailedToLoad(rewardedAd: POBRewardedAd, poBError: POBError) {
                logInfo("onAdLoadError,$poBError")
                mLoadListener.onAdLoadError("onAdFailedToLoad", poBError.toString())
            }

            // A show failure goes to the play-failed callback, not to the load listener.
            override fun onAdFailedToShow(rewardedAd: POBRewardedAd, poBError: POBError) {
                logInfo("onAdLoadError,$poBError")
                mImpressionListener.onRewardedVideoAdPlayFailed("onAdFailedToShow", poBError.toString())
            }

            override fun onAdOpened(rewardedAd: POBRewardedAd) {
                logInfo("onRewardedVideoAdPlayStart")
                mImpressionListener.onRewardedVideoAdPlayStart()
            }

            override fun onAdClicked(rewardedAd: POBRewardedAd) {
                logInfo("onRewardedVideoAdPlayClicked")
                mImpressionListener.onRewardedVideoAdPlayClicked()
            }

            override fun onReceiveReward(rewardedAd: POBRewardedAd, pobReward: POBReward) {
                logInfo("onReward")
                // Only the fact of a reward is forwarded; the type and amount in pobReward are not
                // passed on.
                mImpressionListener.onReward()
            }

            override fun onAdClosed(rewardedAd: POBRewardedAd) {
                logInfo("onRewardedVideoAdClosed")
                mImpressionListener.onRewardedVideoAdClosed()
            }
        })
        ad?.loadAd()
        // The previous ad is destroyed even when the factory returned null, so rewardedAd then
        // becomes null, isAdReady returns false and show reports a failure.
        rewardedAd?.destroy()
        rewardedAd = ad
    }

    override fun isAdReady(): Boolean {
        // False before any load, after destory, or when the last factory call returned null.
        return rewardedAd?.isReady ?: false
    }

    override fun show(activity: Activity?) {
        logInfo("show")
        if (rewardedAd == null) {
            mImpressionListener.onRewardedVideoAdPlayFailed("onAdFailedToShow", "pobInterstitial is null")
            return
        }
        rewardedAd?.show()
    }

    override fun destory() {
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun getNetworkPlacementId(): String {
        return placementId
    }

    override fun getNetworkSDKVersion(): String {
        return PubMaticManager.networkSDKVersion()
    }

    override fun getNetworkName(): String {
        return PubMaticManager.networkName()
    }

    private fun logInfo(string: Any?) {
    }
}
