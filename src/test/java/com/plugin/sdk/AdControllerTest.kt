/*
 * Tests AdController across ad types: readiness and showing of full-screen ads, banner placement
 * and size, in-game ad placement, the personalised-ads flag, the consent form, the email update
 * and the stored eCPM. init saves an ad config whose units object decides which types have a unit.
 * It then builds a new activity, initialises AdController with a rewarded listener that appends to
 * heard, and idles the looper so loads finish. Tests call init again to change units or builder
 * options, and read placed ads as children of the activity's content frame.
 */
package com.plugin.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper.getMainLooper
import android.telephony.TelephonyManager
import android.view.Gravity
import android.widget.FrameLayout
import com.facebook.internal.PersonalizedAds
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.analytics.AnalyticsInitProvider
import com.google.analytics.AnalyticsState
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.plugin.analytics.SDKData
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdControllerTest {
    /**
     * Raw JSON members that init places inside {"units":{...}}, one unit for each of the five
     * types.
     */
    private val all = """"Interstitial":"i","RewardVideo":"r","Open":"o","Banner":"b","InGame":"g""""
    private val heard = ArrayList<String>()
    private lateinit var act: Activity

    @Before
    fun start() {
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Each call replaces act and re-inits AdController, so content() always looks at the newest
     * activity.
     */
    private fun init(units: String, builder: SDKConfig.SDKConfigBuilder = SDKConfig.SDKConfigBuilder()) {
        AnalyticsState.saveAdData("""{"config":{"units":{$units}}}""")
        act = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdController.init(act, builder.setRewardedAdListener(object : RewardedVideoListener {
            override fun rewardVideoReady() { heard += "ready" }
            override fun rewardVideoCompleted() { heard += "completed" }
            override fun rewardVideoFailed() { heard += "failed" }
        }).build())
        idle()
    }

    private fun content() = act.findViewById<FrameLayout>(android.R.id.content)!!

    @Test
    fun fullScreenAds() {
        init(all)
        assertTrue(AdController.isInterstitialReady() && AdController.isRewardVideoReady() && AdController.isOpenAdsReady())
        assertTrue(AdController.showInterstitial("s") && AdController.showOpenAds("s") && AdController.showRewardVideo("s"))
        // The shown reward video is used up. After the idle, heard reads ready, completed, ready,
        // and the second ready is its reload.
        assertFalse(AdController.isRewardVideoReady())
        idle()
        assertEquals(listOf("ready", "completed", "ready"), heard.take(3))
        assertTrue(AdController.isInterstitialReady() && AdController.isOpenAdsReady())
    }

    @Test
    fun fullScreenAdsWithoutUnitsOrNotEnabled() {
        init(""""Banner":"b"""")
        assertFalse(AdController.isInterstitialReady() || AdController.isRewardVideoReady() || AdController.isOpenAdsReady())
        assertFalse(AdController.showInterstitial("s") || AdController.showOpenAds("s") || AdController.showRewardVideo("s"))
        // Only the reward video reports failure, once, when shown without a unit.
        assertEquals(listOf("failed"), heard)

        // Called before init, so only interstitials load even though all units exist.
        AdController.enableAdWithTypes("""["Interstitial"]""")
        init(all)
        assertTrue(AdController.isInterstitialReady())
        assertFalse(AdController.isRewardVideoReady() || AdController.isBannerReady())
        AdController.enableAdWithTypes("not json")
        // Text that is not a JSON array turns off the type that was enabled before.
        assertFalse(AdController.isInterstitialReady())
        AdController.enableAdWithTypes("""["Interstitial","RewardVideo","Open","Banner","InGame"]""")
        idle()
        // Enabling the types later loads them on the next idle.
        assertTrue(AdController.isRewardVideoReady() && AdController.isBannerReady() && AdController.isInGameAdsReady())
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun banner() {
        // fixBannerWidth keeps a 320 x 50 banner, setCloseBanner adds a close button as the box's
        // second child, and the test device id reaches MobileAds' request configuration.
        init(all, SDKConfig.SDKConfigBuilder().setTestDevice("fb", "dev1").fixBannerWidth().setCloseBanner())
        assertEquals(listOf("dev1"), MobileAds.getRequestConfiguration().testDeviceIds)
        assertTrue(AdController.isBannerReady())
        // No height is reported until a banner is on screen.
        assertEquals(0, AdController.getBannerHeight())
        AdController.showBanner(AdController.ADPOS_BOTTOM)
        val box = content().getChildAt(0) as FrameLayout
        val lp = box.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, lp.gravity)
        // At Robolectric's default mdpi density one dp is one pixel, so 320 here and 400 below are
        // dp widths; the adaptive banner spans the w400dp screen.
        assertEquals(320, lp.width)
        assertEquals(50, AdController.getBannerHeight())
        box.getChildAt(1).performClick()
        // The close button removes the whole box, and the reported height drops to 0.
        assertEquals(0, content().childCount)
        assertEquals(0, AdController.getBannerHeight())

        init(all, SDKConfig.SDKConfigBuilder().useAdaptiveBanner())
        AdController.showBanner(AdController.ADPOS_TOP)
        val top = content().getChildAt(0) as FrameLayout
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (top.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(400, top.layoutParams.width)
        assertEquals(90, AdController.getBannerHeight())
        // Without setCloseBanner the box holds only the ad.
        assertEquals(1, top.childCount)
        AdController.hideBanner()
        assertEquals(0, AdController.getBannerHeight())
        AdController.showBanner(AdController.ADPOS_NONE)
        assertEquals(0, content().childCount)

        // With a config that has no Banner unit, showBanner adds nothing.
        init(""""Interstitial":"i"""")
        AdController.showBanner(AdController.ADPOS_BOTTOM)
        assertFalse(AdController.isBannerReady())
        assertEquals(0, AdController.getBannerHeight())
    }

    @Test
    fun inGameAds() {
        init(all)
        assertTrue(AdController.isInGameAdsReady())
        AdController.showInGameAds("s", """{"x":10,"y":20,"width":300,"height":250}""")
        val lp = content().getChildAt(0).layoutParams as FrameLayout.LayoutParams
        // x and y become the left and top margins; width and height are used as given.
        assertEquals(listOf(10, 20, 300, 250), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        AdController.hideInGameAds()
        assertEquals(0, content().childCount)

        init(""""Banner":"b"""")
        AdController.showInGameAds("s", """{"x":10,"y":20,"width":300,"height":250}""")
        assertFalse(AdController.isInGameAdsReady())
        assertEquals(0, content().childCount)
    }

    @Test
    fun personalisedAds() {
        AdController.setPersonalizedAds(false)
        // Non-personalised ads add npa = "1" to AdMob's extras, while personalised requests carry
        // no AdMob extras bundle.
        assertEquals("1", PersonalizedAds.request().getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        AdController.setPersonalizedAds(true)
        assertNull(PersonalizedAds.request().getNetworkExtrasBundle(AdMobAdapter::class.java))
    }

    @Test
    fun consent() {
        val app = RuntimeEnvironment.getApplication()
        // The SIM country is set before init. With "de" the form is expected to be needed (status
        // 2); with "us" it is not (status 1).
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        init("")
        assertEquals(2, AdController.getFormStatus())
        assertTrue(AdController.isShowForm())
        val cmp = object : OnCMPListener {
            override fun onFormClose() { heard += "close" }
            override fun onLoadFailed(code: Int, message: String?) { heard += "failed" }
            override fun onLoadSuccess() { heard += "loaded" }
        }
        AdController.loadForm(cmp)
        idle()
        AdController.showForm()
        // showForm is expected to open an AlertDialog. Its negative button closes the form, which
        // gives status 3 and the close callback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("loaded", "close"), heard)
        assertEquals(3, AdController.getFormStatus())
        assertFalse(AdController.isShowForm())
        AdController.resetForm()
        assertEquals(0, AdController.getFormStatus())

        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("us")
        init("")
        assertEquals(1, AdController.getFormStatus())
        assertFalse(AdController.isShowForm())
        AdController.loadForm(cmp)
        idle()
        // When no form is needed, loadForm reports onLoadFailed.
        assertEquals("failed", heard.last())
    }

    @Test
    fun updateEmail() {
        init("")
        AdController.updateEmail("a@b.c")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
        assertEquals("a@b.c", prefs.getString("email", null))
        // The email is saved in the "user" preferences and sent as a ThinkingData user_set record.
        assertTrue(ShadowLog.getLogsForTag("ThinkingAnalytics").any { "user_set" in it.msg && "a@b.c" in it.msg })
    }

    @Test
    fun adEcpm() {
        SDKData.setAdEcpmRecord(JSONObject())
        assertEquals(0.0, AdController.getAdEcpmFromUser(), 0.0)
        SDKData.setAdEcpmRecord(JSONObject("""{"count":1,"sum":4.0}"""))
        // With count 1 and sum 4.0 the result is 4.0, in line with sum divided by count; an empty
        // record gives 0.
        assertEquals(4.0, AdController.getAdEcpmFromUser(), 0.0)
        init(all)
        AdController.showInterstitial("s")
        idle()
        // Showing one interstitial changes the stored record, so the result falls from 4.0 to 2.0.
        assertEquals(2.0, AdController.getAdEcpmFromUser(), 0.0)
    }

    @Test
    fun builderTags() {
        val config = SDKConfig.SDKConfigBuilder().setTags(arrayListOf("Geo:US", "", null, "VIP")).build()
        // Tags are lowercased, and empty and null entries are dropped.
        assertEquals(listOf("geo:us", "vip"), config.tags)
    }
}
