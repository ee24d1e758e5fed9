package com.plugin.sdk

import android.app.Activity
import com.facebook.internal.b2
import com.facebook.internal.h
import com.facebook.internal.k
import com.facebook.internal.k4
import com.facebook.internal.l
import com.facebook.internal.o5
import kotlin.jvm.JvmStatic

/**
 * Thin static entry point; apart from remembering the activity, every call delegates to the
 * internal ad and consent objects.
 */
object AdController {
    const val ADPOS_TOP = "top"
    const val ADPOS_BOTTOM = "bottom"
    const val ADPOS_NONE = "none"
    private var activity: Activity? = null

    @JvmStatic
    fun enableAdWithTypes(jsonArray: String?) {
        h.a.a(jsonArray)
    }

    @JvmStatic
    fun getBannerHeight(): Int {
        return l.a.r()
    }

    @JvmStatic
    fun setPersonalizedAds(agree: Boolean) {
        k4.a.a(agree)
    }

    @JvmStatic
    fun getFormStatus(): Int {
        return b2.a.c()
    }

    @JvmStatic
    fun loadForm(listener: OnCMPListener) {
        b2.a.a(listener)
    }

    @JvmStatic
    fun isShowForm(): Boolean {
        return b2.a.g()
    }

    @JvmStatic
    fun showForm() {
        b2.a.j()
    }

    @JvmStatic
    fun resetForm() {
        b2.a.h()
    }

    @JvmStatic
    fun init(activity: Activity, config: SDKConfig?) {
        AdController.activity = activity

        // Ad setup runs first, then the consent-form setup through b2.a, then o5.
        h.a.a(activity, config)
        b2.a.a()
        o5.d()
    }

    fun getActivity(): Activity? {
        return activity
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean {
        return h.a.a(k.Interstitial)
    }

    @JvmStatic
    fun showInterstitial(scene: String?): Boolean {
        return h.a.c(scene)
    }

    @JvmStatic
    fun isRewardVideoReady(): Boolean {
        return h.a.a(k.RewardVideo)
    }

    @JvmStatic
    fun showRewardVideo(scene: String?): Boolean {
        return h.a.e(scene)
    }

    @JvmStatic
    fun isOpenAdsReady(): Boolean {
        return h.a.a(k.Open)
    }

    @JvmStatic
    fun showOpenAds(scene: String?): Boolean {
        return h.a.d(scene)
    }

    @JvmStatic
    fun isBannerReady(): Boolean {
        return h.a.a(k.Banner)
    }

    /**
     * Expected values are ADPOS_TOP, ADPOS_BOTTOM or ADPOS_NONE; the value is passed on unchecked.
     */
    @JvmStatic
    fun showBanner(position: String?) {
        h.a.b(position)
    }

    @JvmStatic
    fun hideBanner() {
        h.a.n()
    }

    @JvmStatic
    fun isInGameAdsReady(): Boolean {
        return h.a.a(k.InGame)
    }

    @JvmStatic
    fun updateEmail(email: String?) {
        o5.a.a(email)
    }

    @JvmStatic
    fun getAdEcpmFromUser(): Double {
        return l.a.C()
    }

    @JvmStatic
    fun showInGameAds(scene: String?, params: String?) {
        h.a.a(scene, params)
    }

    @JvmStatic
    fun hideInGameAds() {
        h.a.o()
    }
}
