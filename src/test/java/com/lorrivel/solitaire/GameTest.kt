/*
 * Runs the Solitaire activity with ad units read from a saved ad config, then checks the game's
 * calls into its Firebase class by what can be seen. That means readiness flags, added or removed
 * views in the content layout, consent dialogs, and messages logged under the Lua tag. start runs
 * the analytics provider, saves the config, resets the activity count and builds a new activity,
 * and a test may call it again to act as a second launch. Fake sensors, SIM country, configuration
 * changes and an asset zip set up each case.
 */
package com.lorrivel.solitaire

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper.getMainLooper
import android.telephony.TelephonyManager
import com.google.analytics.AnalyticsInitProvider
import com.google.analytics.AnalyticsState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GameTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The JSON members for all five ad units, spliced into the saved config by start.
     */
    private val all = """"Interstitial":"i","RewardVideo":"r","Open":"o","Banner":"b","InGame":"g""""
    /**
     * The controller of the activity built by the latest start call.
     */
    private lateinit var c: ActivityController<Solitaire>

    private fun idle() = shadowOf(getMainLooper()).idle()
    /**
     * Only messages logged under the Lua tag are returned.
     */
    private fun lua() = ShadowLog.getLogsForTag("Lua").map { it.msg }
    private fun content() = c.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!

    // The game with these ad units in the saved ad config (the config server is not running).
    private fun start(units: String) {
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
        AnalyticsState.saveAdData("""{"config":{"units":{$units}}}""")
        // Resets the static count, so the count of started activities starts from zero for this
        // launch.
        MyApplication.activityCount = 0
        c = Robolectric.buildActivity(Solitaire::class.java).setup()
        idle()
    }

    @Test
    fun adBridge() {
        start(all)
        // All six checks read true once the game has started with every unit.
        assertEquals(List(6) { true }, listOf(Firebase.log9(), Firebase.log10(), Firebase.log11(), Firebase.log12(), Firebase.log17(), Firebase.log20()))
        // Shown ads are loaded again once closed.
        Firebase.log("x")
        Firebase.log18()
        // After the call above, both checks read false until the looper runs again, which loads
        // the ads again.
        assertFalse(Firebase.log12() || Firebase.log20())
        idle()
        assertTrue(Firebase.log12() && Firebase.isOpenAdsReady())
        Firebase.showOpenAds("s")
        assertFalse(Firebase.isOpenAdsReady())
        Firebase.log1("bottom")
        // log13 gives 50 after log1("bottom") and 0 after log2.
        assertEquals(50, Firebase.log13())
        Firebase.log2()
        assertEquals(0, Firebase.log13())
        Firebase.log15("""{"x":1,"y":2,"width":300,"height":250}""")
        // log15 adds one view at the given size and position to the content layout, and log16
        // removes it.
        assertEquals(3, content().childCount)
        Firebase.log16()
        assertEquals(2, content().childCount)
    }

    @Test
    fun rewardedVideo() {
        start(all)
        Firebase.log8(5)
        idle()
        // A call before the last one's outcome finds no ad ready and takes over the id.
        Firebase.log8(6)
        Firebase.log8(7)
        idle()
        // Call 5 runs to the end with true. Call 6 logs nothing, and call 7, made before any
        // outcome, ends with false.
        assertEquals(listOf("function 5 true", "release 5", "function 7 false", "release 7"), lua())
    }

    @Test
    fun consentForm() {
        // The SIM country "de" makes the game ask for consent.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        start(all)
        assertTrue(Firebase.isShowForm())
        Firebase.showForm()
        idle()
        // Accepts the dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(Firebase.isShowForm())
        Firebase.resetForm()
        // Even after resetForm, no form is asked for in this run; the new start below asks for it
        // again.
        assertFalse(Firebase.isShowForm())
        start(all)
        assertTrue(Firebase.isShowForm())
    }

    @Test
    fun backFromBackground() {
        start(all)
        c.pause().stop()
        c.restart()
        // The open ad is shown once, on coming back; not while another activity is started.
        assertFalse(Firebase.isOpenAdsReady())
        idle()
        Robolectric.buildActivity(Activity::class.java).setup()
        c.pause().stop()
        c.restart()
        // With another activity started in between, coming back does not show the ad, so it stays
        // ready.
        assertTrue(Firebase.isOpenAdsReady())
    }

    @Test
    fun orientationChange() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(s)
        start(all)
        // Sends accelerometer values x, 9 - x and 0, then runs the looper so the game's handling
        // completes.
        val turn = { x: Float -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(floatArrayOf(x, 9f - x, 0f)).build()); idle() }
        turn(0f)
        c.configurationChange(Configuration(c.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        turn(9f)
        turn(4f)
        // Across the rotation and all three sensor events, the game logs a single margin message.
        assertEquals(listOf("onDisplayMargin 0/0/0/0"), lua())
    }

    @Test
    fun cnServer() {
        val zip = File.createTempFile("cfg", ".zip")
        // Writes assets/scr/config.json with server "cn" into a zip, which the AssetManager below
        // reads as an asset source.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("assets/scr/config.json")); it.write("""{"server": "cn"}""".toByteArray()) }
        val cn = AssetManager().apply { addAssetPath(zip.path) }
        // The app's own assets and an empty AssetManager give false; only the zip gives true.
        // Firebase.start is called with each one as well, and the test only requires that it does
        // not throw.
        for ((assets, want) in listOf(app.assets to false, cn to true, AssetManager() to false)) {
            assertEquals(want, MyApplication.useCnServer(object : ContextWrapper(app) { override fun getAssets() = assets }))
            Firebase.start(object : Activity() { override fun getAssets() = assets }, 1)
        }
    }
}
