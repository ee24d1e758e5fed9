/*
 * Ads on one activity: init resets views and loaded ads, then units() stores the unit ids and
 * calls load for each enabled type, and each load callback files its ad in the ads map where
 * isReady and the show methods find it. Full-screen ads are removed from the map when shown and
 * loaded again on dismissal, while banner and in-game AdViews stay in the map and are only
 * attached to or detached from the activity's content frame. Until init sets the activity, load
 * does nothing and every show method returns early.
 */
package com.facebook.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calbetor.lib.base.kotlin.toJson
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.plugin.analytics.SDKBridge
import com.plugin.analytics.SDKData
import com.plugin.sdk.AdController
import com.plugin.sdk.SDKConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads and shows every ad type on the activity given at init. Ad unit ids come from the ad config
 * (config.units.<type name>): the cached copy at once, then the server's answer to this init. All
 * types are enabled until a JSON array of type names says otherwise. A shown ad is loaded again.
 */
object AdManager {
    /**
     * Null until init; load returns at once and the show methods return early, show with false,
     * while it is null.
     */
    private var activity: Activity? = null
    private var config = SDKConfig()
    private var units = JSONObject()
    /**
     * Starts as all five types and is replaced as a whole by enableTypes.
     */
    private var types = AdType.values().toSet()

    // Loaded ads by type; banner and in-game ads are their AdViews.
    private val ads = HashMap<AdType, Any>()

    /** The banner, with its close button, while it is shown. */
    internal var bannerFrame: FrameLayout? = null

    fun init(activity: Activity, config: SDKConfig?) {
        // Views of the previous activity are detached before the map is cleared, because
        // hideInGameAd finds its view through that map.
        hideBanner()
        hideInGameAd()
        ads.clear()
        this.activity = activity
        this.config = config ?: SDKConfig()
        if (this.config.testDevice) {
            // With testDevice set, the id in config.admobId is registered as a test device for
            // every later request.
            MobileAds.setRequestConfiguration(RequestConfiguration.Builder().setTestDeviceIds(listOf(this.config.admobId)).build())
        }
        // The cached config lets ads start loading before the server answers; a missing or bad
        // cache gives an empty object, so units() keeps the old ids and loads nothing.
        units(SDKData.readAdConfig().toJson())
        SDKBridge.requestAdConfig(this.config.testServer, this.config.tags.filterNotNull()) {
            // Applied on the UI thread, and dropped when init has since run with another activity,
            // so a late answer cannot overwrite newer ids.
            activity.runOnUiThread { if (this.activity === activity) units(it) }
        }
    }

    private fun units(json: JSONObject) {
        // Without config.units the previous ids stay and nothing loads; types absent from units
        // later load with an empty id.
        units = json.optJSONObject("config")?.optJSONObject("units") ?: return
        // load skips types that already hold an ad, so a second config only fills in the missing
        // ones.
        types.forEach { load(it) }
    }

    fun enableTypes(jsonArray: String?) {
        // Null or malformed input parses as an empty array, which disables every type.
        val names = try { JSONArray(jsonArray) } catch (e: Exception) { JSONArray() }
        // Names must match enum names exactly; ["Banner","Foo"] leaves only Banner enabled, and
        // ads held for disabled types stay in the map but isReady reports them not ready.
        types = AdType.values().filter { t -> (0 until names.length()).any { names.optString(it) == t.name } }.toSet()
        types.forEach { load(it) }
    }

    private fun load(t: AdType) {
        val act = activity ?: return
        // Disabled types and types already holding an ad are skipped.
        if (t !in types || ads[t] != null) return
        val id = units.optString(t.name)
        val request = PersonalizedAds.request()
        when (t) {
            // An ad reaches the map only in onAdLoaded; after a failed load the type stays empty
            // until the next load from units, enableTypes or a dismissal.
            AdType.Interstitial -> InterstitialAd.load(act, id, request, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.onPaidEventListener = AdMetrics.paidListener
                    ads[t] = ad
                }
            })
            AdType.RewardVideo -> RewardedAd.load(act, id, request, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    ad.onPaidEventListener = AdMetrics.paidListener
                    ads[t] = ad
                    // Tells the game a rewarded ad became ready, on each successful load.
                    config.rewardedAdListener?.rewardVideoReady()
                }
            })
            AdType.Open -> AppOpenAd.load(act, id, request, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    ad.onPaidEventListener = AdMetrics.paidListener
                    ads[t] = ad
                }
            })
            else -> AdView(act).apply {
                adUnitId = id
                // In-game ads are fixed 300x250 medium rectangles; banners take bannerSize.
                adSize = if (t == AdType.InGame) AdSize.MEDIUM_RECTANGLE else bannerSize(act)
                onPaidEventListener = AdMetrics.paidListener
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // The view exists from the start, but it is filed only once it has
                        // content, so isReady stays false until then.
                        ads[t] = this@apply
                    }
                }
                loadAd(request)
            }
        }
    }

    /** Anchored adaptive when asked; 320 dp wide when the width is fixed, else the screen's width. */
    private fun bannerSize(act: Activity): AdSize {
        val m = act.resources.displayMetrics
        // A 1080 px wide screen at density 2.75 gives 392 dp, unless fixBannerWidth forces 320.
        val width = if (config.fixBannerWidth) 320 else (m.widthPixels / m.density).toInt()
        return if (config.adaptiveBanner) AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(act, width) else AdSize(width, 50)
    }

    fun isReady(type: AdType): Boolean {
        // A held ad counts only while its type is enabled.
        return type in types && ads[type] != null
    }

    fun showInterstitial(scene: String?): Boolean {
        return show(AdType.Interstitial)
    }

    fun showRewardVideo(scene: String?): Boolean {
        return show(AdType.RewardVideo)
    }

    fun showOpenAd(scene: String?): Boolean {
        return show(AdType.Open)
    }

    /**
     * The rewarded listener hears completed when the reward is earned, and failed when no ad is
     * ready or the ad is closed without it.
     */
    private fun show(t: AdType): Boolean {
        val act = activity
        // The ad leaves the map before it is shown, so a second call cannot show it again and the
        // type is empty until the reload after dismissal.
        val ad = if (isReady(t) && act != null) ads.remove(t) else null
        // Only rewarded shows report to the rewarded listener.
        val listener = if (t == AdType.RewardVideo) config.rewardedAdListener else null
        if (ad == null || act == null) {
            listener?.rewardVideoFailed()
            return false
        }
        // Set by the reward callback and read at dismissal to tell a completed rewarded ad from a
        // closed one.
        var earned = false
        val callback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (!earned) listener?.rewardVideoFailed()
                // Reloading on each dismissal keeps the type ready for its next show.
                load(t)
            }
        }
        // Only the three full-screen types reach show, so AdViews never come here.
        when (ad) {
            is InterstitialAd -> ad.also { it.fullScreenContentCallback = callback }.show(act)
            is AppOpenAd -> ad.also { it.fullScreenContentCallback = callback }.show(act)
            is RewardedAd -> ad.also { it.fullScreenContentCallback = callback }.show(act) {
                earned = true
                listener?.rewardVideoCompleted()
            }
        }
        // true means the ad was handed to the SDK to show.
        return true
    }

    /** Shows the banner at the top or bottom of the activity's content; any other position hides it. */
    fun showBanner(position: String?) {
        // Any shown banner is removed first, so an unknown position leaves no banner at all.
        hideBanner()
        val act = activity ?: return
        // The banner stays in the map; it is only moved into a new frame.
        val banner = if (isReady(AdType.Banner)) ads[AdType.Banner] as AdView else return
        val gravity = when (position) {
            AdController.ADPOS_TOP -> Gravity.TOP
            AdController.ADPOS_BOTTOM -> Gravity.BOTTOM
            else -> return
        }
        // adSize was set in load before loadAd, so it is present here.
        val size = banner.adSize!!
        val frame = FrameLayout(act)
        frame.addView(banner)
        // The close button sits at the frame's top end; tapping it hides the banner, which stays
        // loaded.
        if (config.closeBanner) {
            frame.addView(TextView(act).apply {
                text = "✕"
                setOnClickListener { hideBanner() }
            }, FrameLayout.LayoutParams(-2, -2, Gravity.END))
        }
        // The frame takes the banner's pixel size, centered horizontally; AdMetrics reads the
        // banner height from these params.
        act.findViewById<FrameLayout>(android.R.id.content)!!.addView(frame,
            FrameLayout.LayoutParams(size.getWidthInPixels(act), size.getHeightInPixels(act), gravity or Gravity.CENTER_HORIZONTAL))
        bannerFrame = frame
    }

    fun hideBanner() {
        // Detaching and emptying the frame leaves the banner AdView without a parent, so the next
        // showBanner can add it to a new frame.
        bannerFrame?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bannerFrame?.removeAllViews()
        bannerFrame = null
    }

    /** Shows the in-game ad at the rect of params' x, y, width and height, in px of the activity's content. */
    fun showInGameAd(scene: String?, params: String?) {
        // A view can have one parent only, so detaching first lets the same AdView be added again.
        hideInGameAd()
        val act = activity ?: return
        val ad = if (isReady(AdType.InGame)) ads[AdType.InGame] as AdView else return
        // With {"x":10,"y":20,"width":300,"height":250} the ad sits 10 px from the left and 20 px
        // from the top; a missing key gives 0.
        val p = params.toJson()
        act.findViewById<FrameLayout>(android.R.id.content)!!.addView(ad,
            FrameLayout.LayoutParams(p.optInt("width"), p.optInt("height")).apply {
                leftMargin = p.optInt("x")
                topMargin = p.optInt("y")
            })
    }

    /**
     * Needs no activity; the view stays in the map for the next show.
     */
    fun hideInGameAd() {
        (ads[AdType.InGame] as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }
}
