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

class Events : DIYadsListener {
    var s = ""
    override fun onAdsLoaded() { s += "L" }
    override fun onAdError() { s += "E" }
    override fun onAdClosed() { s += "C" }
    override fun onAdClicked() { s += "K" }
}

@RunWith(RobolectricTestRunner::class)
class FullPubNativeTest {
    val ev = Events()
    val app: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun idle() = shadowOf(getMainLooper()).idle()

    fun show(closeTime: Int = 3): ActivityController<FullPubNativeActivity> {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val ad = FullPubNative(app, "z1", ev)
        ad.loadAds()
        idle()
        ad.showAds(app, closeTime)
        return Robolectric.buildActivity(FullPubNativeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun showsTheLoadedAd() {
        val a = show().get()
        val n = FullPubNativeActivity.mFullPubNative.nativeAd
        assertEquals(listOf(n.title, n.description, n.callToActionText),
            listOf(a.mAdTitle, a.mAdDescription, a.mAdCallToAction).map { it.text.toString() })
        assertEquals(n.rating, a.mAdRating.rating, 0f)
        assertEquals(1, a.mAdChoices.childCount)
        a.mAdContainer.performClick()
        assertEquals("LK", ev.s)
        // A real tap on Install reaches the listener too, once.
        val b = a.mAdCallToAction
        val at = IntArray(2).also { b.getLocationInWindow(it) }
        assertTrue(b.width > 0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + b.width / 2f, at[1] + b.height / 2f, 0))
        idle()
        assertEquals("LKK", ev.s)
        // Started without an ad, the screen finishes at once.
        FullPubNativeActivity.mFullPubNative = null
        assertTrue(Robolectric.buildActivity(FullPubNativeActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun failedLoadReachesOnAdError() {
        val ad = FullPubNative(app, "", ev)
        ad.loadAds()
        ad.loadAds() // ignored while the first is in flight
        idle()
        assertEquals("E", ev.s)
        assertFalse(ad.isReady)
        ad.mPlacement = "z1"
        ad.loadAds()
        idle()
        assertEquals("EL", ev.s)
        assertTrue(ad.isReady)
    }

    @Test
    fun closeWorksAfterTheCountdownAndIsReportedOnce() {
        val c = show(1)
        val a = c.get()
        val close = a.requireViewById<View>(R.id.close_btn)
        close.performClick()
        assertFalse(a.isFinishing)
        assertEquals("1", a.mCloseTimer.text.toString())
        repeat(60) { if (a.mTimerLayout.visibility == View.VISIBLE) { Thread.sleep(50); idle() } }
        assertEquals(View.VISIBLE, a.mCloseView.visibility)
        close.performClick()
        assertTrue(a.isFinishing)
        c.destroy()
        assertEquals("LC", ev.s)
        // Destroyed without the close button, the close is still reported.
        show().destroy()
        assertEquals("LCLC", ev.s)
    }

    @Test
    fun backKeyIsHeld() {
        val a = show().get()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(a.isFinishing)
    }
}
