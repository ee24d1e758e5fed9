package com.pl.ads

import android.app.Activity
import android.os.Looper.getMainLooper
import com.pl.ads.view.FullPubNativeActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's part: load a native ad, check it is ready, show it. */
@RunWith(RobolectricTestRunner::class)
class FullPubNativeExample {
    @Test
    fun loadAndShow() {
        // Robolectric starts no providers of the manifest: Picasso's gets its context here.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        val ad = FullPubNative(app, "zone1", events)
        ad.loadAds()
        // Runs the queued load, so isReady can be checked without waiting.
        shadowOf(getMainLooper()).idle()
        assertTrue(ad.isReady)
        ad.showAds(app, 3)
        // Showing uses up the ad.
        assertFalse(ad.isReady)
        // The screen is built from the intent showAds started.
        val screen = Robolectric.buildActivity(FullPubNativeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(ad.nativeAd.title, screen.mAdTitle.text.toString())
        assertEquals("L", events.calls)
    }
}
