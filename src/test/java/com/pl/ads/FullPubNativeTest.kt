/*
 * Drives FullPubNative through a load, a show and the FullPubNativeActivity screen it starts, and
 * records each DIYadsListener callback as one letter so a whole callback sequence is checked with
 * one string compare. The show helper is the shared path. It loads placement "z1", runs the main
 * looper so the result is delivered, calls showAds, and builds the screen from the intent the host
 * activity started. The screen takes its ad from the static FullPubNativeActivity.mFullPubNative,
 * which the tests read and clear directly.
 */
package com.pl.ads

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.facebook.internal.plugin.R
import com.pl.ads.view.DIYadsListener
import com.pl.ads.view.FullPubNativeActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Letters are kept in call order: L loaded, E error, C closed, K clicked. So "LKK" is one load
 * followed by two clicks.
 */
class Events : DIYadsListener {
    var calls = ""
    override fun onAdsLoaded() { calls += "L" }
    override fun onAdError() { calls += "E" }
    override fun onAdClosed() { calls += "C" }
    override fun onAdClicked() { calls += "K" }
}

@RunWith(RobolectricTestRunner::class)
class FullPubNativeTest {
    val ev = Events()
    val app: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Robolectric's paused main looper runs posted work only when idled, so loads and callbacks
     * arrive at these calls.
     */
    fun idle() = shadowOf(getMainLooper()).idle()

    fun show(closeTime: Int = 3): ActivityController<FullPubNativeActivity> {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val ad = FullPubNative(app, "z1", ev)
        ad.loadAds()
        idle()
        ad.showAds(app, closeTime)
        // showAds starts the screen through the host activity; nextStartedActivity takes that
        // intent, and setup() runs create, start and resume on it.
        return Robolectric.buildActivity(FullPubNativeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun showsTheLoadedAd() {
        val screen = show().get()
        val nativeAd = FullPubNativeActivity.mFullPubNative.nativeAd
        assertEquals(listOf(nativeAd.title, nativeAd.description, nativeAd.callToActionText),
            listOf(screen.mAdTitle, screen.mAdDescription, screen.mAdCallToAction).map { it.text.toString() })
        assertEquals(nativeAd.rating, screen.mAdRating.rating, 0f)
        assertEquals(1, screen.mAdChoices.childCount)
        screen.mAdContainer.performClick()
        assertEquals("LK", ev.calls)
        // A real tap on Install reaches the listener too, once.
        val install = screen.mAdCallToAction
        val at = IntArray(2).also { install.getLocationInWindow(it) }
        // A zero width would aim the tap at the button's edge instead of its centre.
        assertTrue(install.width > 0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The events are sent through the decor view so that hit-testing picks the receiving
            // view, as for a real touch. The single extra K expected below means the down/up pair
            // counts as one click.
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + install.width / 2f, at[1] + install.height / 2f, 0))
        idle()
        assertEquals("LKK", ev.calls)
        // Started without an ad, the screen finishes at once.
        FullPubNativeActivity.mFullPubNative = null
        // Built with no intent and no static ad, the screen is expected to finish during setup.
        assertTrue(Robolectric.buildActivity(FullPubNativeActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun failedLoadReachesOnAdError() {
        val ad = FullPubNative(app, "", ev)
        ad.loadAds()
        // Only one E follows, so a second call during a pending load reports nothing.
        ad.loadAds() // ignored while the first is in flight
        idle()
        assertEquals("E", ev.calls)
        assertFalse(ad.isReady)
        ad.mPlacement = "z1"
        ad.loadAds()
        idle()
        assertEquals("EL", ev.calls)
        assertTrue(ad.isReady)
    }

    @Test
    fun closeWorksAfterTheCountdownAndIsReportedOnce() {
        val controller = show(1)
        val screen = controller.get()
        val close = screen.requireViewById<View>(R.id.close_btn)
        close.performClick()
        assertFalse(screen.isFinishing)
        assertEquals("1", screen.mCloseTimer.text.toString())
        // Runs up to 60 rounds of a 50 ms real sleep and an idle, about 3 seconds in all, until
        // the countdown hides the timer layout.
        repeat(60) { if (screen.mTimerLayout.visibility == View.VISIBLE) { Thread.sleep(50); idle() } }
        assertEquals(View.VISIBLE, screen.mCloseView.visibility)
        close.performClick()
        assertTrue(screen.isFinishing)
        controller.destroy()
        assertEquals("LC", ev.calls)
        // Destroyed without the close button, the close is still reported.
        show().destroy()
        assertEquals("LCLC", ev.calls)
    }

    @Test
    fun backKeyIsHeld() {
        val screen = show().get()
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(screen.isFinishing)
    }
}
