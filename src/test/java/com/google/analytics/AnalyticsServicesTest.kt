/*
 * Tests the analytics plugin as it starts from its content provider and passes calls on to
 * Facebook, Firebase, Adjust and the Play Store's install referrer service. Most checks read what
 * those libraries write to the log under a tag, through logs, or read fields of the shared
 * AnalyticsState. Asynchronous results are awaited with waitFor, which keeps running the main
 * looper. playStore registers a fake store package and binds its referrer service to a stub, so a
 * referrer fetch can get an answer. Some tests set AnalyticsState fields directly so that one
 * call's outcome can be checked.
 */
package com.google.analytics

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper.getMainLooper
import com.adjust.sdk.AdjustAttribution
import com.calbetor.lib.base.OnCallBackListener
import com.calbetor.lib.base.appContext
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.FirebaseApp
import com.plugin.analytics.AnalyticsControl
import com.plugin.analytics.FirebaseHelper
import com.plugin.analytics.InstallLink
import com.plugin.analytics.SDKBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.TimeZone

// The plugin's start and its outside services: Facebook, Firebase, Adjust, install referrer.
@RunWith(RobolectricTestRunner::class)
class AnalyticsServicesTest {
    /**
     * The application Robolectric creates for each test; it is also the context the provider is
     * expected to hand to the plugin.
     */
    private val app = RuntimeEnvironment.getApplication()

    // Robolectric installs no manifest provider by itself.
    @Before
    fun start() {
        // Runs before every test. The first test checks that this call alone sets appContext and
        // Firebase's context.
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
    }

    /**
     * Joins every message logged under the tag, in order. Tests search the result for substrings,
     * and one test drops an earlier result as a prefix to see only what was logged after it.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    /**
     * Polls every 20 ms for up to 5 s. Each round runs the tasks posted to the main looper, so
     * callbacks posted there can happen. The final assertion fails the test if the condition still
     * does not hold.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    @Test
    fun pluginStartsFromItsProvider() {
        assertTrue(appContext === app)
        assertTrue(FirebaseApp.getInstance().applicationContext === app)
        // setup takes the activity to resumed, which the tracker must see as the app being in the
        // foreground.
        Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(ActivityTracker.isBackground())
        assertTrue(ThinkingTracker.getDistinctId().isNotEmpty())
        // The state saved by one run is loaded by the next start.
        AnalyticsState.userId = "u1"
        AnalyticsState.saveStartData()
        AnalyticsState.userId = ""
        // Running the provider again loads the saved state. userId was cleared first, so "u1" can
        // only come from storage.
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
        assertEquals("u1", AnalyticsState.userId)
    }

    @Test
    fun facebookEventsAndPurchases() {
        // Debug mode with APP_EVENTS logging makes the SDK write each event under the
        // FacebookSDK.AppEvents tag, which the assertions read.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        AnalyticsControl.setUserId("u7")
        AnalyticsControl.sendFacebookEvent("level_done", Bundle().apply { putInt("level", 3) })
        // The numeric value shows up in the logged event as "_valueToSum":0.25.
        SDKBridge.sendFacebookEvent("ad_value", 0.25, null)
        AnalyticsControl.sendPurchaseEvent(1.99, "USD", "gems")
        val fb = logs("FacebookSDK.AppEvents")
        assertTrue(fb, fb.contains("level_done") && fb.contains("ad_value") && fb.contains("\"_valueToSum\":0.25"))
        assertTrue(fb, fb.contains("fb_mobile_purchase") && fb.contains("USD") && fb.contains("gems"))
        // Bad names and a missing currency are refused; a purchase name not in refParams is not sent.
        AnalyticsControl.sendFacebookEvent("bad name!", null)
        AnalyticsControl.sendPurchaseEvent(1.0, null, null)
        SDKBridge.sendFacebookPurchaseEventWithName("unknown", 5.0, "USD")
        // Removes the log text captured before, so the checks see only what the three refused
        // calls logged.
        val after = logs("FacebookSDK.AppEvents").removePrefix(fb)
        assertTrue(after, after.contains("Invalid app event") && !after.contains("fb_mobile_purchase"))
        // No deferred deep link (no server here): null, and deepLinkUrl stays empty.
        var link: String? = "?"
        AnalyticsControl.requestDeepLink { link = it }
        waitFor { link == null }
        assertEquals("", AnalyticsControl.getDeepLink())
    }

    @Test
    fun firebaseEventsTopicsAndRemoteValues() {
        // The assertion expects this to be logged as level_5_done, with the hyphen and the space
        // turned into underscores.
        AnalyticsControl.sendFirebaseEvent("level-5 done", null)
        AnalyticsControl.sendFirebaseStandardEvent("level_up", Bundle().apply { putLong("level", 5) })
        AnalyticsControl.setFirebaseUserProperty("vip", "1")
        val fa = logs("FirebaseAnalytics")
        assertTrue(fa, fa.contains("event level_5_done") && fa.contains("event level_up Bundle[{level=5}]"))
        assertTrue(fa, fa.contains("user property vip 1"))

        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore")) // +7:30 in 1970, +8:00 today
        // The default zone is changed only around this call, so only this subscription is made in
        // that zone. The expected topic, daily1_8, is checked below.
        FirebaseHelper.setPushStatus(true)
        TimeZone.setDefault(zone)
        FirebaseHelper.setPushStatus(false, "news")
        // Waits for the unsubscribe from the later call; the subscription from the earlier call is
        // then checked without waiting.
        waitFor { logs("FirebaseMessaging").contains("unsubscribed from news") }
        assertTrue(logs("FirebaseMessaging").contains("subscribed to daily1_8"))

        // Before any fetch, an unknown string key reads as "".
        assertEquals("", FirebaseHelper.getRemoteString("notice_text"))
        FirebaseHelper.fetchRemoteConfig()
        // A true push_daily shows that the fetched values are active; the other getters below read
        // from the same fetch.
        waitFor { FirebaseHelper.getRemoteBoolean("push_daily") }
        assertEquals(45L, FirebaseHelper.getRemoteLong("interstitial_interval"))
        assertEquals(0.3, FirebaseHelper.getRemoteDouble("rate_show_ratio"), 0.0)
        assertEquals("Daily challenge is open", FirebaseHelper.getRemoteString("notice_text"))
        // Reading a text value as a long gives 0, and an absent key reads as false, rather than
        // throwing.
        assertEquals(0L, FirebaseHelper.getRemoteLong("notice_text"))
        assertFalse(FirebaseHelper.getRemoteBoolean("absent"))
    }

    @Test
    fun adjustEventsRevenueAdidAndAttribution() {
        var attribution: AdjustAttribution? = null
        var adid = ""
        // The callback is set before register, so the attribution reported after registration
        // reaches it.
        AnalyticsControl.setAdjustCallBack { attribution = it }
        LifecycleRegistrar.register(app)
        SDKBridge.getAdjustAdId { adid = it }
        shadowOf(getMainLooper()).idle()
        // The ad id arrives after the looper runs. It must be 32 characters long and match the id
        // in the attribution.
        assertEquals(32, adid.length)
        assertEquals(adid, attribution!!.adid)

        AnalyticsControl.sendAdjustEventWithToken("tok1")
        SDKBridge.sendAdjustRevenueEvent("rev1", 0.05, "USD")
        // Maps event names to Adjust tokens. With this map, the purchase below goes out with token
        // "buy" and its revenue, and "level_10" goes out as "lv10".
        AnalyticsState.adjustEventTokens = JSONObject("""{"level_10":"lv10","purchase":"buy"}""")
        AnalyticsControl.sendPurchaseEvent(2.0, "EUR", null)
        AnalyticsControl.sendAdjustEventWithName("level_10")
        val sent = logs("Adjust")
        // The trailing newline proves the plain event's line carries no revenue.
        assertTrue(sent, sent.contains("event token=tok1\n") && sent.contains("token=rev1 revenue=0.05 USD"))
        assertTrue(sent, sent.contains("token=buy revenue=2.0 EUR") && sent.contains("token=lv10"))
        // Unknown names and installs past the window send nothing.
        AnalyticsControl.sendAdjustEventWithName("level_20")
        // 86_400_000 ms is one day, so the install is placed 100 days back.
        AnalyticsState.installTime = System.currentTimeMillis() - 100 * 86_400_000L
        AnalyticsControl.sendAdjustEventWithName("level_10")
        // An unchanged log proves that neither call sent anything.
        assertEquals(sent, logs("Adjust"))
    }

    // The Play Store's install referrer service, answering referrer().
    private fun playStore(referrer: () -> String) {
        val store = "com.android.vending"
        // Installs a package under the store's name, so the referrer client can find the store.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store
            versionCode = 90000000
            applicationInfo = ApplicationInfo().apply { packageName = store }
        })
        val service = ComponentName(store, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // The service and its intent filter let the bind intent resolve; the shadow then binds it
        // to the stub below.
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            // referrer() is called on every request, so a test can change the answer after setup.
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer()) }
        })
    }

    @Test
    fun installReferrerFromThePlayStore() {
        // No store is registered yet, so the fetch leaves installReference empty.
        ReferrerTracker.fetchInstallReferrer(app)
        shadowOf(getMainLooper()).idle()
        assertEquals("", AnalyticsState.installReference)

        var referrer = "utm_source=facebook&utm_campaign=c1"
        playStore { referrer }
        ReferrerTracker.fetchInstallReferrer(app)
        shadowOf(getMainLooper()).idle()
        assertEquals("utm_source=facebook&utm_campaign=c1", AnalyticsState.installReference)
        val fa = logs("FirebaseAnalytics")
        // The referrer's utm parameters are also set as Firebase user properties, one for each
        // key.
        assertTrue(fa, fa.contains("user property utm_source facebook") && fa.contains("user property utm_campaign c1"))
        // Once stored, the Play Store is not asked again.
        referrer = "utm_source=google"
        // The referrer now differs, but the assertion below shows the stored value is kept.
        ReferrerTracker.fetchInstallReferrer(app)
        shadowOf(getMainLooper()).idle()
        assertEquals("utm_source=facebook&utm_campaign=c1", AnalyticsState.installReference)
    }

    @Test
    fun adjustDeferredDeepLinkReachesInstallLink() {
        var referrer = "utm_source=google"
        playStore { referrer }
        val links = mutableListOf<String?>()
        val none = OnCallBackListener {}
        // Acts as a fresh install. It clears the plugin's referrer cache and Adjust's "adjust"
        // preferences; commit writes at once, so registration sees the cleared state. The last
        // callback collects each deep link InstallLink reports.
        fun newInstall() {
            AnalyticsState.referrerCache = ""
            app.getSharedPreferences("adjust", 0).edit().clear().commit()
            LifecycleRegistrar.register(app)
            shadowOf(getMainLooper()).idle()
            InstallLink.init(app, "", none, none, none) { links += it }
        }
        newInstall()
        // A referrer without deep_link gives no link at all, not a null entry.
        assertEquals(listOf<String>(), links)
        referrer = "utm_source=fb&deep_link=game%3A%2F%2Flevel%3Fid%3D7"
        newInstall()
        assertEquals(listOf("game://level?id=7"), links)
    }
}
