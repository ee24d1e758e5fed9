/*
 * Bridges a PubMatic interstitial to the host's custom interstitial adapter. Each load parses the
 * slot_id JSON into publisher, profile and ad unit ids and builds a new POBInterstitial. Its load
 * results go to mLoadListener, and its open, show failure, click and close events go to
 * mImpressListener, before loading starts. isAdReady and show act on the held instance, which a
 * later load replaces and destory releases.
 */
package com.anythink.network.pubmatic

import android.app.Activity
import android.content.Context

import com.anythink.interstitial.unitgroup.api.CustomInterstitialAdapter
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial

import org.json.JSONObject

/**
 * Adapts one POBInterstitial to CustomInterstitialAdapter; each load destroys the held instance
 * before replacing it.
 */
class PubMaticInterstitialAdapter : CustomInterstitialAdapter() {

    private var placementId = ""
    private var pobInterstitial: POBInterstitial? = null


    override fun loadCustomNetworkAd(
        context: Context,
        serverExtra: MutableMap<String, Any>,
        localExtra: MutableMap<String, Any>
    ) {
        // slot_id is a JSON string; an unparsable value falls back to an empty object
        val slotIdJson =
            runCatching { JSONObject(serverExtra["slot_id"] as? String) }.getOrDefault(JSONObject())
        val publisherId = slotIdJson.optString("publisher_id")
        // profile_id falls back to 0 when missing or unparseable, and the string ids fall back to
        // an empty string.
        val profileId = slotIdJson.optInt("profile_id", 0)
        val adUnitId = slotIdJson.optString("adunit_id", "")
        // For publisher p1, profile 12 and ad unit u the reported placement id is p1-12-u.
        placementId = "${publisherId}-$profileId-$adUnitId"

        logInfo("placementId=$placementId")

        val interstitial = POBInterstitial(context, publisherId, profileId, adUnitId)
        interstitial.setListener(object : POBInterstitial.POBInterstitialListener {
            override fun onAdReceived(interstitialAd: POBInterstitial) {
                logInfo("onAdCacheLoaded")
                mLoadListener.onAdCacheLoaded()
            }

            override fun onAdFailedToLoad(interstitialAd: POBInterstitial, poBError: POBError) {
                logInfo("onAdLoadError,$poBError")
                mLoadListener.onAdLoadError("onAdFailedToLoad:", poBError.toString())
            }

            override fun onAdOpened(interstitialAd: POBInterstitial) {
                logInfo("onInterstitialAdShow")
                // Opening the ad is reported as the show event, since this listener forwards no
                // separate impression callback.
                mImpressListener.onInterstitialAdShow()
            }

            override fun onAdFailedToShow(interstitialAd: POBInterstitial, poBError: POBError) {
                logInfo("onInterstitialAdVideoError,$poBError")
                mImpressListener.onInterstitialAdVideoError("onAdFailedToShow", poBError.toString())
            }

            override fun onAdClicked(interstitialAd: POBInterstitial) {
                logInfo("onInterstitialAdClicked")
                mImpressListener.onInterstitialAdClicked()
            }

            override fun onAdClosed(interstitialAd: POBInterstitial) {
                logInfo("onInterstitialAdClose")
                mImpressListener.onInterstitialAdClose()
            }

        })

        interstitial.setVideoListener(object : POBInterstitial.POBVideoListener() {

        })
        interstitial.loadAd()
        // The previous instance is destroyed after the new load starts and is then replaced, so
        // isAdReady and show refer to the latest load.
        pobInterstitial?.destroy()
        pobInterstitial = interstitial
    }


    override fun isAdReady(): Boolean {
        // Returns false when no load has run or after destory, and otherwise the SDK's own
        // readiness flag.
        return pobInterstitial?.isReady ?: false
    }

    override fun show(activity: Activity?) {
        logInfo("show")
        // Without an instance, the failure is reported through the show error callback instead of
        // being dropped, so the host still gets a result for its show call.
        if (pobInterstitial == null) {
            mImpressListener.onInterstitialAdVideoError("onAdFailedToShow", "pobInterstitial is null")
            return
        }
        pobInterstitial?.show()
    }

    override fun destory() {
        pobInterstitial?.destroy()
        pobInterstitial = null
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
