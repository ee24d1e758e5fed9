/*
 * Offers one static entry point, callable from Java through @JvmStatic, for showing and querying
 * interstitial, rewarded, open, banner and in-game ads, as well as for the consent form and the
 * user email. Apart from init and getActivity, each method forwards to AdManager, AdMetrics,
 * ConsentManager, PersonalizedAds or UserEmail. The only state kept here is the Activity stored by
 * init; getActivity returns it, and it stays null until init runs.
 */
package com.plugin.sdk

import android.app.Activity
import com.facebook.internal.AdManager
import com.facebook.internal.AdMetrics
import com.facebook.internal.AdType
import com.facebook.internal.ConsentManager
import com.facebook.internal.PersonalizedAds
import com.facebook.internal.UserEmail
import kotlin.jvm.JvmStatic

object AdController {
    /**
     * showBanner forwards whatever position string it gets without checking it against these
     * values.
     */
    const val ADPOS_TOP = "top"
    const val ADPOS_BOTTOM = "bottom"
    const val ADPOS_NONE = "none"
    private var activity: Activity? = null

    @JvmStatic
    fun enableAdWithTypes(jsonArray: String?) {
        AdManager.enableTypes(jsonArray)
    }

    @JvmStatic
    fun getBannerHeight(): Int {
        return AdMetrics.bannerHeight()
    }

    @JvmStatic
    fun setPersonalizedAds(agree: Boolean) {
        PersonalizedAds.setPersonalized(agree)
    }

    @JvmStatic
    fun getFormStatus(): Int {
        return ConsentManager.status()
    }

    @JvmStatic
    fun loadForm(listener: OnCMPListener) {
        ConsentManager.loadForm(listener)
    }

    @JvmStatic
    fun isShowForm(): Boolean {
        return ConsentManager.isFormRequired()
    }

    @JvmStatic
    fun showForm() {
        ConsentManager.showForm()
    }

    @JvmStatic
    fun resetForm() {
        ConsentManager.reset()
    }

    @JvmStatic
    fun init(activity: Activity, config: SDKConfig?) {
        // The Activity is stored before the setup calls, so getActivity already returns it while
        // they run.
        AdController.activity = activity

        // Ad setup runs first, then the consent-form setup, then the kept email.
        AdManager.init(activity, config)
        ConsentManager.update()
        UserEmail.restore()
    }

    fun getActivity(): Activity? {
        return activity
    }

    @JvmStatic
    fun isInterstitialReady(): Boolean {
        // The ready checks differ only in the AdType passed to AdManager.isReady, and the show
        // methods return AdManager's Boolean unchanged.
        return AdManager.isReady(AdType.Interstitial)
    }

    @JvmStatic
    fun showInterstitial(scene: String?): Boolean {
        return AdManager.showInterstitial(scene)
    }

    @JvmStatic
    fun isRewardVideoReady(): Boolean {
        return AdManager.isReady(AdType.RewardVideo)
    }

    @JvmStatic
    fun showRewardVideo(scene: String?): Boolean {
        return AdManager.showRewardVideo(scene)
    }

    @JvmStatic
    fun isOpenAdsReady(): Boolean {
        return AdManager.isReady(AdType.Open)
    }

    @JvmStatic
    fun showOpenAds(scene: String?): Boolean {
        return AdManager.showOpenAd(scene)
    }

    @JvmStatic
    fun isBannerReady(): Boolean {
        return AdManager.isReady(AdType.Banner)
    }

    @JvmStatic
    fun showBanner(position: String?) {
        AdManager.showBanner(position)
    }

    @JvmStatic
    fun hideBanner() {
        AdManager.hideBanner()
    }

    @JvmStatic
    fun isInGameAdsReady(): Boolean {
        return AdManager.isReady(AdType.InGame)
    }

    @JvmStatic
    fun updateEmail(email: String?) {
        UserEmail.update(email)
    }

    @JvmStatic
    fun getAdEcpmFromUser(): Double {
        return AdMetrics.averageEcpm()
    }

    @JvmStatic
    fun showInGameAds(scene: String?, params: String?) {
        AdManager.showInGameAd(scene, params)
    }

    @JvmStatic
    fun hideInGameAds() {
        AdManager.hideInGameAd()
    }
}
