/*
 * Wraps one PubMatic banner view for the host's custom banner adapter contract. A load parses the
 * slot_id JSON into publisher, profile and ad unit ids and creates a 320x50 view. It wires the
 * view's listener so that receive and failure go to the load listener, and click and impression go
 * to the impression listener, then starts loading. The host reads the view through getBannerView,
 * and destory releases it and clears the field.
 */
package com.anythink.network.pubmatic

import android.content.Context
import android.view.View

import com.anythink.banner.unitgroup.api.CustomBannerAdapter
import com.pubmatic.sdk.common.POBAdSize
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.banner.POBBannerView

import org.json.JSONObject

class PubMaticBannerAdapter : CustomBannerAdapter() {

    private var placementId = ""
    private var bannerView: POBBannerView? = null


    override fun loadCustomNetworkAd(
        context: Context,
        serverExtra: MutableMap<String, Any>,
        localExtra: MutableMap<String, Any>
    ) {
        // slot_id is a JSON string; an unparsable value falls back to an empty object
        val slotIdJson =
            runCatching { JSONObject(serverExtra["slot_id"] as? String) }.getOrDefault(JSONObject())
        val publisherId = slotIdJson.optString("publisher_id")
        // A missing or unparseable profile_id becomes 0, and a missing publisher_id or adunit_id
        // becomes an empty string.
        val profileId = slotIdJson.optInt("profile_id", 0)
        val adUnitId = slotIdJson.optString("adunit_id", "")
        // For publisher p1, profile 12 and ad unit u this is p1-12-u, and an empty slot_id object
        // gives -0-.
        placementId = "${publisherId}-$profileId-$adUnitId"

        logInfo("placementId=$placementId")

        val adView = POBBannerView(context)
        adView.init(publisherId, profileId, adUnitId, POBAdSize.BANNER_SIZE_320x50)
        adView.listener = object : POBBannerView.POBBannerViewListener {
            override fun onAdReceived(adView: POBBannerView) {
                logInfo("onAdCacheLoaded")
                mLoadListener?.onAdCacheLoaded()
            }

            override fun onAdFailed(adView: POBBannerView, poBError: POBError) {
                logInfo("onAdLoadError,$poBError")
                mLoadListener?.onAdLoadError("onAdFailed:", poBError.toString())
            }

            override fun onAdClicked(adView: POBBannerView) {
                logInfo("onAdClicked")
                mImpressionEventListener?.onBannerAdClicked()
            }

            override fun onAdImpression(adView: POBBannerView) {
                logInfo("onAdImpression")
                mImpressionEventListener?.onBannerAdShow()
            }

        }
        adView.pauseAutoRefresh()
        adView.loadAd()

        bannerView = adView
    }

    override fun getBannerView(): View? {
        // Null until a load has run, and null again after destory.
        return bannerView
    }

    override fun destory() {
        bannerView?.destroy()
        // Clearing the field makes getBannerView return null once the view is destroyed.
        bannerView = null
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
