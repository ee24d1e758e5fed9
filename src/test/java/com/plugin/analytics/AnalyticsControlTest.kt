/*
 * Tests AnalyticsControl, InstallLink, UAEventTools, SDKData and SDKBridge by reading what reaches
 * logcat. ThinkingAnalyticsSDK writes each record as "<appId>: <json>" under the ThinkingAnalytics
 * tag, and Firebase, Adjust and Facebook output is matched as text under their own tags. The
 * helpers parse those lines back into JSON, so an assertion can pick the newest record of one
 * event name. Before each test the init provider is set up and LifecycleRegistrar is registered on
 * the application, so every test starts from that same start-up.
 */
package com.plugin.analytics

import android.os.Looper.getMainLooper
import com.google.analytics.AnalyticsState
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.google.analytics.AnalyticsInitProvider
import com.google.analytics.LifecycleRegistrar
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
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

@RunWith(RobolectricTestRunner::class)
class AnalyticsControlTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * substringAfter drops the "<appId>: " prefix that the record was logged with, and JSONObject
     * parses the rest.
     */
    private fun td() = ShadowLog.getLogsForTag("ThinkingAnalytics").map { JSONObject(it.msg.substringAfter(": ")) }
    /**
     * last throws when no record has that name, so a missing event fails the test at this point.
     */
    private fun last(name: String) = td().last { it.opt("#event_name") == name }
    private fun props(name: String) = last(name).getJSONObject("properties")
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }

    // The provider's start, then the deferred start that the first activity runs.
    @Before
    fun start() {
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
        LifecycleRegistrar.register(app)
    }

    @Test
    fun thinkingDataEventsAndProperties() = with(AnalyticsControl) {
        setUserId("u1")
        setTDPublicEventProperties("""{"g_tests":[{"t":"a","keys":[1]}],"vip":1}""")
        setUserProperties(JSONObject("""{"lv":3}"""))
        setOnceProperties(JSONObject("""{"lv":9,"first":"x"}"""))
        setAddedProperty("coins", 5)
        setAddedProperty("coins", 2)
        sendThinkingDataEvent("win", """{"n":1}""")
        val win = last("win")
        // #account_id follows setUserId, while #distinct_id must equal what userDistinctId
        // reports.
        assertEquals(listOf("u1", "u1", userDistinctId), listOf(win["#account_id"], userId, win["#distinct_id"]))
        // lv keeps 3 because setOnce skips keys that are already set, first is new, and coins adds
        // 5 + 2 = 7.
        assertEquals(listOf(3, "x", 7), win.getJSONObject("user").run { listOf(get("lv"), get("first"), get("coins")) })
        val p = win.getJSONObject("properties")
        // The event's own n is merged with the super properties vip and g_tests. g_tests keeps
        // each entry's "t" but not its "keys", and pn carries the package name.
        assertEquals(listOf(1, 1, "[{\"t\":\"a\"}]", app.packageName), listOf(p["n"], p["vip"], p["g_tests"].toString(), p["pn"]))
        assertTrue(JSONObject(getTDPresetProperty()).has("#zone_offset"))
        // Super properties go away one by one or all at once; bad JSON and empty names change nothing.
        clearTDPublicEventProperty("vip")
        setTDPublicEventProperties("{bad")
        sendThinkingDataEvent("a", null)
        assertTrue(props("a").has("g_tests") && !props("a").has("vip"))
        clearTDPublicEventProperties()
        // A body that is not JSON still sends the event. The empty name on the next line sends
        // nothing, so b stays the newest record.
        sendThinkingDataEvent("b", "not json")
        sendThinkingDataEvent("", "{}")
        assertFalse(props("b").has("g_tests"))
        assertEquals("b", td().last()["#event_name"])
    }

    @Test
    fun abTest() = with(AnalyticsControl) {
        // An entry counts only with both "test" and "groupName"; {"test":"u"} and 5 are dropped,
        // and so are the keys of the kept entry. The result is also logged as sdk_tests on an
        // sdk_ab_testing event.
        val tests = startABTest("""[{"test":"t","groupName":"g","keys":[1]},{"test":"u"},5]""")
        assertEquals("""[{"test":"t","groupName":"g"}]""", tests)
        assertEquals(tests, props("sdk_ab_testing")["sdk_tests"].toString())
        // Nothing valid: "[]" and the running tests stay; an empty list ends them.
        assertEquals(listOf("[]", "[]"), listOf(startABTest("""[{"test":"t"}]"""), startABTest("x")))
        sendThinkingDataEvent("a", null)
        assertEquals(tests, props("a")["sdk_tests"].toString())
        // "[]" clears the running tests and is echoed back; null gives null.
        assertEquals(listOf("[]", null), listOf(startABTest("[]"), startABTest(null)))
        sendThinkingDataEvent("b", null)
        assertFalse(props("b").has("sdk_tests"))
    }

    @Test
    fun rewardSenseEvents() = with(AnalyticsControl) {
        sendAdSenseShow("shop")
        sendAdSenseButtonShow("shop", "free")
        sendAdSenseButtonClick("shop", "free")
        sendAdSenseShowAd("shop", "free")
        sendAdSenseRewarded("shop", "free")
        sendRewardEvent("", "show")
        sendRewardEvent("shop", null)
        // Seven calls give five events. The sense alone gives "shop", with a button it becomes
        // "shop_free", and a reward is logged with act "done". The empty sense and the null act
        // send none.
        assertEquals(listOf("shop show", "shop_free show", "shop_free click", "shop_free show_ad", "shop_free done"),
            td().filter { it.opt("#event_name") == "sdk_rv_event" }.map { props -> props.getJSONObject("properties").run { "${get("sdk_rv_sense")} ${get("sdk_rv_act")}" } })
    }

    @Test
    fun deepLinkAndInstallReferrer() {
        val got = HashMap<String, String?>()
        // 32 hex digits, which hexToBytes turns into a 16-byte AES key.
        val key = "00112233445566778899aabbccddeeff"
        AnalyticsState.run { deepLinkUrl = "game://dl"; referrerCache = "adj://x"; installReference = "utm_source%3Dfacebook%26utm_campaign%3Dc1" }
        InstallLink.init(app, key, { got["ref"] = it }, { got["fb"] = it }, { got["google"] = it }, { got["adjust"] = it })
        // This is written after init but before the looper runs, yet it is still delivered, so the
        // Google link is read from these preferences during the idle.
        app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0).edit().putString("deeplink", "g://1").commit()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("game://dl", "adj://x", "g://1"), listOf(got["fb"], got["adjust"], got["google"]))
        val first = JSONObject(got["ref"]!!)
        // originalReferrer is the URL-decoded installReference. The parsed form maps utm_source to
        // network and utm_campaign to campaign.
        assertEquals("utm_source=facebook&utm_campaign=c1", first.getString("originalReferrer"))
        assertEquals("""{"network":"facebook","campaign":"c1"}""", first.getJSONObject("referrer").toString())

        fun referrer(r: String): String {
            AnalyticsState.installReference = r
            InstallLink.reportInstallReferrer()
            // reportInstallReferrer reports without an idle. "" + null gives "null" when no
            // referrer object was parsed.
            return "" + JSONObject(got["ref"]!!).optJSONObject("referrer")
        }
        // The click id splits at "_" into network fb and click_id 123.
        assertEquals("""{"network":"fb","click_id":"123"}""", referrer("adjust_external_click_id=fb_123"))
        assertEquals("""{"network":"google","click_id":"G1"}""", referrer("utm_source=google-play&gclid=G1"))
        // An empty value such as x= adds no key.
        assertEquals("""{"network":"tiktok"}""", referrer("utm_source=tiktok&x="))
        // A click id without "_" does not stop the parameters after it.
        assertEquals("""{"network":"tiktok","campaign":"c2"}""", referrer("adjust_external_click_id=bad&utm_source=tiktok&utm_campaign=c2"))
        assertEquals("null", referrer(""))

        // Facebook's install referrer, AES-GCM with the app's key.
        val nonce = "000102030405060708090a0b"
        // A 24-hex-digit nonce is 12 bytes, the usual GCM IV size. The 128-bit tag is appended to
        // the ciphertext, and the whole is written as lowercase hex.
        val data = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(InstallLink.hexToBytes(key), "AES"), GCMParameterSpec(128, InstallLink.hexToBytes(nonce)))
            doFinal("""{"ad_id":"7"}""".toByteArray()).joinToString("") { "%02x".format(it) }
        }
        fun fb(d: String) = referrer("""utm_source=facebook&utm_content={"source":{"data":"$d","nonce":"$nonce"}}""")
        assertEquals("""{"network":"facebook","fb_referrer":{"ad_id":"7"}}""", fb(data))
        // Two extra hex digits put a 0 byte in front, so authentication fails. The network is
        // still reported; only fb_referrer is left out.
        assertEquals("""{"network":"facebook"}""", fb("00" + data))
    }

    @Test
    fun uaMilestones() {
        AnalyticsState.run {
            installTime = System.currentTimeMillis()
            universalPointsPlatform = "1"
            adjustEventTokens = JSONObject("""{"sdk_ua_revive_loop_1":"rv1"}""")
            // In the expected list, loop [2] fires at completions 2 and 4, once [3] only at 3,
            // once_1D [1] at 1, and loop_90D [4] at 4 and again at 8 after the clock is moved.
            universalPoints = JSONObject("""{"level":{"loop":{"l1":[2]},"once":{"l1":[3]},"once_1D":{"l1":[1]},"loop_90D":{"l1":[4]}},
                "activity":{"loop":[5],"once":[5]},"ltv":{"loop":[0.5]},"revive":{"loop":[1]},"online":{"loop":[]}}""")
        }
        repeat(4) { UAEventTools.levelCompleted("l1") }
        UAEventTools.levelCompleted(null)
        for (rank in listOf(3, 3, 6, 0)) UAEventTools.activityCompleted(rank)
        // 1.2 passes 0.5 and 1.0, giving ltv_loop_0_5 twice, with the point written as "_". The
        // negative amount adds no event.
        UAEventTools.addLTV(1.2)
        UAEventTools.addLTV(-1.0)
        // online has an empty loop list, so no event is expected.
        UAEventTools.onLinePlay()
        // Other platform digits pick Firebase and Adjust instead of ThinkingData.
        AnalyticsState.universalPointsPlatform = "23"
        // Platform "23" sends sdk_ua_revive_loop_1 to Firebase with null parameters and to Adjust
        // with token rv1 from adjustEventTokens, and sends nothing to ThinkingData.
        UAEventTools.revived()
        assertTrue(logs("FirebaseAnalytics").contains("event sdk_ua_revive_loop_1 null") && logs("Adjust").contains("token=rv1"))
        // Past 30 days only the 90-day points count.
        AnalyticsState.universalPointsPlatform = "1"
        AnalyticsState.installTime -= 31 * 86_400_000L
        AnalyticsState.launchCount = 31
        // These are counts 5 to 8 with the install 31 days back; only loop_90D fires, at 8, while
        // loop and once stay silent.
        repeat(4) { UAEventTools.levelCompleted("l1") }
        assertEquals(listOf("level_once_1D_l1_1", "level_loop_l1_2", "level_once_l1_3", "level_loop_l1_2", "level_loop_90D_l1_4",
            "activity_loop_5", "activity_once_5", "activity_loop_5", "ltv_loop_0_5", "ltv_loop_0_5", "level_loop_90D_l1_4"),
            td().map { it.optString("#event_name") }.filter { it.startsWith("sdk_ua_") }.map { it.removePrefix("sdk_ua_") })
    }

    @Test
    fun sdkDataAndBridge() = with(SDKData) {
        AnalyticsState.saveAdData("""{"config":{}}""")
        assertEquals("""{"config":{}}""", readAdConfig())
        setPolicyAge(16)
        firstPurchaseTracking = false
        setFirebaseImpressionPriceRecord(0.5)
        setAdEcpmRecord(JSONObject("""{"e":1}"""))
        // Running totals: LTV 0 + 0.75; purchases 1.0, then 1.0 + 1.5 = 2.5; and the count reads 2
        // after adding 2.
        assertEquals(listOf(0.75, 1.0, 2.5, 2), listOf(addAndGetADLtvTotalPrice(0.75), addAndGetPurchaseSum(1.0), addAndGetPurchaseSum(1.5), addAndGetPurchaseCount(2)))
        // All of it is kept across a restart.
        AnalyticsState.saveStartData()
        // loadState must read every value set above back from what saveStartData stored.
        AnalyticsState.loadState(app)
        assertEquals(listOf(16, false, 0.5, 1, 0.75, 2.5, 2), AnalyticsState.run { listOf(policyAge, firstPurchaseTracking,
            firebaseImpressionPriceRecord, getAdEcpmRecord()["e"], adLtvPrice, purchaseSum, purchaseCount) })
        savePayingCache("p")
        saveOrderConfig("o")
        assertEquals(listOf("p", "o", ""), listOf(readPayingCache(), readOrderConfig(), readShopServeConfig()))
        savePayingCache(null)
        // Saving null reads back as "", not as null.
        assertEquals("", readPayingCache())

        // A named purchase goes to Facebook only when the config names it (as "ref_<value>": "<name>").
        AnalyticsState.initialized.set(false)
        AnalyticsState.loadConfig(JSONObject("""{"ConfigConstant":{"ref_first_buy":"fb_buy"}}"""))
        FacebookSdk.setIsDebugEnabled(true)
        // Debug mode with APP_EVENTS logging makes the Facebook SDK log app events under the
        // FacebookSDK.AppEvents tag, which is read below.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // Not logged: first_buy is only the config key, and the name that reaches Facebook is
        // fb_buy.
        SDKBridge.sendFacebookPurchaseEventWithName("first_buy", 3.0, "USD")
        SDKBridge.sendFacebookPurchaseEventWithName("fb_buy", 2.0, "USD")
        val fb = logs("FacebookSDK.AppEvents")
        assertTrue(fb, fb.contains("\"_valueToSum\":2,") && !fb.contains("\"_valueToSum\":3"))
    }
}
