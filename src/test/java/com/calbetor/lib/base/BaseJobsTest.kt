/*
 * Robolectric checks of the base helpers: notch margins, permission requests, Sentry setup,
 * preferences and the shared timer. Each test instance puts the application into appContext when
 * it is created, before the test body calls any helper.
 */
package com.calbetor.lib.base

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import io.sentry.Sentry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseJobsTest {
    private val ctx = RuntimeEnvironment.getApplication().also { appContext = it }
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun notch() {
        val act = activity()
        // A device with no cutout and a null activity both give zero margins.
        assertEquals("0/0/0/0", NotchUtils.getDisplayMargin(act))
        assertEquals("0/0/0/0", NotchUtils.getDisplayMargin(null))
        NotchUtils.useNotch(act, true)
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, act.window.attributes.layoutInDisplayCutoutMode)
        assertEquals(0, NotchUtils.getNotchSizeAtOPPO(act).top)
        shadowOf(ctx.packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true)
        // With the OPPO feature flag present the reported top is 80; the other vendor checks stay
        // 0 on this device.
        assertEquals(80, NotchUtils.getNotchSizeAtOPPO(act).top)
        assertEquals(0, NotchUtils.getNotchSizeAtEMUI(act).top + NotchUtils.getNotchSizeAtMIUI(act).top + NotchUtils.getNotchSizeAtVIVO(act).top)
    }

    @Test
    fun permissions() {
        val act = activity()
        listOf("", CAMERA, CAMERA, READ_CONTACTS).forEach(RequestPermission::addRequestPermission)
        shadowOf(ctx).grantPermissions(READ_CONTACTS)
        RequestPermission.requestPermission(act)
        val req = shadowOf(act).lastRequestedPermission
        assertEquals(123, req.requestCode)
        // Only CAMERA is requested, once: the empty name and the duplicate are dropped, and
        // READ_CONTACTS is left out as already granted.
        assertArrayEquals(arrayOf(CAMERA), req.requestedPermissions)
        assertTrue(RequestPermission.grantPermission(act, READ_CONTACTS))
        // Both a denied permission and an empty name read as not granted.
        assertFalse(RequestPermission.grantPermission(act, CAMERA) || RequestPermission.grantPermission(act, ""))
    }

    @Test
    fun sentry() {
        SentryManger.initSentry(ctx)
        assertTrue(Sentry.isEnabled())
        val options = Sentry.getCurrentScopes().options
        assertEquals("http://key@127.0.0.1:8089/1 1.0.0", "${options.dsn} ${options.release}")
        SentryManger.setSentryTag(mapOf("k" to "v"))
        // Tags set through SentryManger land on the current scope.
        Sentry.configureScope { assertEquals("v", it.tags["k"]) }
    }

    @Test
    fun preferences() {
        SharedPreferencesUtils(ctx, "t").put("s", "a").put("i", 2).put("b", true).put("l", 3L).put("f", 1.5f).put("", "x").apply()
        val p = SharedPreferencesUtils(ctx, "t")
        // Six puts but five entries: the empty key is not stored, and reading it gives the
        // default.
        assertEquals("a 2 true 3 1.5 5", "${p.get("s", "")} ${p.get("i", 0)} ${p.get("b", false)} ${p.get("l", 0L)} ${p.get("f", 0f)} ${p.all.size}")
        assertEquals("d", p.get("", "d"))
        p.remove("s").commit()
        assertFalse(p.contains("s"))
        p.clear().commit()
        assertTrue(p.all.isEmpty())
    }

    @Test
    fun timer() {
        TimerTools.cancelTimer()
        val latch = CountDownLatch(1)
        var first = true
        // the first tick throws; the timer goes on
        val l = OnCallBackListener { if (first) { first = false; throw RuntimeException() }; latch.countDown() }
        TimerTools.startTimer(l)
        // Starting twice with the same listener registers it once.
        TimerTools.startTimer(l)
        assertEquals(1, TimerTools.listeners.count { it === l })
        // The latch opens only on the second tick, so passing shows the timer survived the
        // exception.
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        TimerTools.cancelTimer()
        assertNull(TimerTools.timer)
        val l2 = OnCallBackListener { }
        TimerTools.startTimer(l2)
        // Cancelling also cleared the listeners, so only l2 is registered after the restart.
        assertEquals(listOf(l2), TimerTools.listeners)
        TimerTools.cancelTimer()
    }
}
