// Stands in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: a plain local ad
// service with only what the ad plugin calls. A load succeeds for a non-empty ad unit id and fails with
// "No fill." for an empty one; results arrive on the main looper. No ad network pays anything.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.rewarded.RewardItem
import kotlin.math.roundToInt

object MobileAds {
    private var config = RequestConfiguration.Builder().build()

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        config = configuration
    }

    @JvmStatic
    fun getRequestConfiguration() = config
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var ids = listOf<String>()
        /**
         * The ids are only stored and no load here reads them, whereas Google Mobile Ads serves
         * test ads to those devices.
         */
        fun setTestDeviceIds(ids: List<String>) = apply { this.ids = ids }
        fun build() = RequestConfiguration(ids)
    }
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

/** Size in dp. */
class AdSize(val width: Int, val height: Int) {
    fun getWidthInPixels(context: Context) = (width * context.resources.displayMetrics.density).roundToInt()
    fun getHeightInPixels(context: Context) = (height * context.resources.displayMetrics.density).roundToInt()

    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /** This stand-in's plain rule: 32, 50 or 90 dp high by the screen's height. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val h = context.resources.configuration.screenHeightDp
            return AdSize(width, if (h <= 400) 32 else if (h <= 720) 50 else 90)
        }
    }
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(item: RewardItem)
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdDismissedFullScreenContent() {}
}

/** A plain View showing a solid grey placeholder where the ad would be; attaching it is an impression. */
class AdView(context: Context) : View(context) {
    var adUnitId = ""
    var adSize: AdSize? = null
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdRequest) = onMain {
        // adSize is ignored here, whereas Google Mobile Ads throws if no size is set before
        // loadAd.
        if (adUnitId.isEmpty()) adListener?.onAdFailedToLoad(LoadAdError(3, "No fill.")) else adListener?.onAdLoaded()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onPaidEventListener?.onPaidEvent(AdValue(0))
    }
}

/** What this stand-in's interstitial, rewarded and app open ads share (no SDK class). */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    /** Runs the content callbacks in their real order; nothing is paid. */
    protected fun present(activity: Activity, reward: OnUserEarnedRewardListener?) = onMain {
        val c = fullScreenContentCallback
        c?.onAdShowedFullScreenContent()
        c?.onAdImpression()
        onPaidEventListener?.onPaidEvent(AdValue(0))
        reward?.onUserEarnedReward(RewardItem())
        c?.onAdDismissedFullScreenContent()
    }
}

internal fun onMain(r: () -> Unit) {
    Handler(Looper.getMainLooper()).post(r)
}

internal fun <T> deliver(adUnitId: String, callback: AdLoadCallback<T>, ad: () -> T) = onMain {
    if (adUnitId.isEmpty()) callback.onAdFailedToLoad(LoadAdError(3, "No fill.")) else callback.onAdLoaded(ad())
}
