/*
 * Tests the plugin's tag, game constant and ad config requests against a local HTTP server on port
 * 8090. serve changes how the server answers between calls within a test: ConfigServer's normal
 * answers, text that is not JSON, or no server at all. call turns each callback request into a
 * return value by waiting on the main looper. After a good answer, the tests expect the failing
 * setups to give either a failure code or the copy cached from that answer, marked with
 * _localData.
 */
package com.google.analytics

import android.app.Activity
import android.os.Looper.getMainLooper
import com.calbetor.lib.base.FileHelper
import com.calbetor.lib.base.OnCallBackDelegate
import com.plugin.analytics.AnalyticsControl
import com.plugin.analytics.SDKBridge
import com.plugin.sdk.AdController
import com.plugin.sdk.SDKConfig
import com.plugin.server.ConfigServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Against the config server stand-in on the manifest's port.
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * The server currently bound to the port, or null; stop and serve shut it down.
     */
    private var server: HttpServer? = null
    private lateinit var activity: Activity

    // The app as started (Robolectric 4.18 installs no manifest provider by itself), with its first
    // activity, which runs the deferred start (Adjust gives the ad id).
    @Before
    fun start() {
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    // A server whose every answer, encoded as the real one, is not JSON; null: none at all.
    private fun serve(notJson: Boolean?) {
        // The old server is stopped first, so the new one can bind the same port.
        server?.stop(0)
        server = when (notJson) {
            false -> ConfigServer.start(8090)
            true -> HttpServer.create(InetSocketAddress("127.0.0.1", 8090), 0).apply {
                // Every path gets the same non-JSON body, sent through the real server's reply
                // helper.
                createContext("/") { ConfigServer.reply(it, "not json") }
                start()
            }
            null -> null
        }
    }

    /**
     * Polls for up to 10 s while running main looper tasks. It asserts nothing, so callers check
     * the result, and a timeout shows up as null.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T> call(start: ((T) -> Unit) -> Unit): T? {
        // An AtomicReference holds the answer in case the callback runs on another thread; it
        // stays null if nothing answers in time.
        val got = AtomicReference<T>()
        start { got.set(it) }
        waitFor { got.get() != null }
        return got.get()
    }

    private fun tagMessage() = call<String> {
        AnalyticsControl.requestTagMessage(false, object : OnCallBackDelegate {
            override fun onSuccess(data: String) = it(data)
            // A failure is turned into text, so both outcomes come back as a single string to
            // compare.
            override fun onFailure(code: Int, msg: String?) = it("failed $code")
        })
    }

    private fun constConfig() = JSONObject(call<String> { AnalyticsControl.requestConstConfig(false, "{}") { s -> it(s) } }!!)

    /**
     * Reads config.units.Interstitial from the ad config answer.
     */
    private fun interstitial() = call<JSONObject> { SDKBridge.requestAdConfig(false, listOf()) { json -> it(json) } }!!
        .getJSONObject("config").getJSONObject("units").getString("Interstitial")

    @Test
    fun tags() {
        serve(false)
        assertEquals("""{"geo":["US"],"payer":"no"}""", JSONObject(tagMessage()!!).getString("data"))
        serve(null)
        // With no server listening, the request fails with code -1.
        assertEquals("failed -1", tagMessage())
    }

    @Test
    fun gameConstants() {
        // The "null" text and the cleared flag leave group C unassigned, so this request's answer
        // must set it.
        AnalyticsState.groupC = "null"
        AnalyticsState.groupCApplied = false
        serve(false)
        val constants = constConfig()
        // A fresh answer has no _localData key.
        assertEquals("C1" to false, constants.getString("weightGroup") to constants.has("_localData"))
        assertEquals("C1", AnalyticsState.groupC)
        // The cached copy, marked as such.
        for (notJson in listOf(true, null)) {
            serve(notJson)
            assertEquals("C1" to "true", constConfig().let { it.getString("weightGroup") to it.getString("_localData") })
        }
    }

    @Test
    fun adConfig() {
        // Clears the saved ad config and the initialized flag, so AdController.init has to fetch
        // the config again.
        FileHelper.saveCfgFile(AnalyticsState.adDataPath, null)
        AnalyticsState.initialized.set(false)
        AnalyticsState.groupA = "null"
        AnalyticsState.groupC = "null"
        serve(false)
        AdController.init(activity, SDKConfig.SDKConfigBuilder().setTags(arrayListOf("Lvl:1")).build())
        waitFor { AdController.isInterstitialReady() }
        // waitFor does not assert, so readiness is checked here.
        assertTrue(AdController.isInterstitialReady())
        // The variant of the server's tag geo:us, then its groups.
        assertEquals("A1" to "C1", AnalyticsState.groupA to AnalyticsState.groupC)
        // With a broken server or none, the interstitial unit still comes back, served from the
        // cached config.
        for (notJson in listOf(true, null)) {
            serve(notJson)
            assertEquals("us-interstitial", interstitial())
        }
    }
}
