package com.lorrivel.solitaire

import android.os.Looper.getMainLooper
import com.calbetor.lib.base.appContext
import com.google.analytics.AnalyticsInitProvider
import com.google.analytics.AnalyticsState
import com.plugin.sdk.AdController
import com.plugin.server.ConfigServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: the config server stand-in on the manifest's port, then the app for a few seconds.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        // Robolectric 4.18 installs no manifest provider by itself.
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
        // Earlier tests in this JVM may have loaded a config already; a start loads its own.
        AnalyticsState.initialized.set(false)
        // Started before the activity, so the first config request finds it.
        val server = ConfigServer.start(8090)
        val act = Robolectric.buildActivity(Solitaire::class.java).setup().get()
        val ads = { listOf(Firebase.log12(), Firebase.log10(), Firebase.log20(), Firebase.log9(), Firebase.log17()) }
        val end = System.currentTimeMillis() + 5000
        // Waits up to five seconds for groups and all five ads; it does not fail, so the assert
        // below reports.
        while (System.currentTimeMillis() < end && (AnalyticsState.groupA == "null" || false in ads())) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Stopped before asserting, so a failure still frees the port.
        server.stop(0)
        val app = act.application
        println("app ${app.javaClass.simpleName}, analytics provider ran: ${appContext === app}, ads on ${AdController.getActivity()}")
        println("config fetched: ad config ${AnalyticsState.readAdData()}, groups ${AnalyticsState.groupA}/${AnalyticsState.groupC}")
        println("ads ready (interstitial, rewarded, open, banner, in-game): ${ads()}")
        // appContext and AdController's activity must be exactly the application and activity
        // started here.
        assertEquals(listOf(MyApplication::class.java, app, act, "A1", "C1", List(5) { true }),
            listOf(app.javaClass, appContext, AdController.getActivity(), AnalyticsState.groupA, AnalyticsState.groupC, ads()))
    }
}
