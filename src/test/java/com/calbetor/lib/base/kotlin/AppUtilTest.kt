/*
 * Checks AppUtil's readers of app and package data and its plain helpers under Robolectric, with
 * no server or device behind them. The init block sets the shared appContext before any test
 * method runs, and the AppUtil calls read through it. appInfo checks installed packages, the
 * launch class, the OS name and the intent that gotoUrl starts. rules checks the hash, day-gap and
 * class lookups, including their null and unknown inputs.
 */
package com.calbetor.lib.base.kotlin

import android.content.Intent
import com.calbetor.lib.base.appContext
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppUtilTest {
    /**
     * Set in the constructor, so the application context is in place before each test method runs.
     */
    init { appContext = RuntimeEnvironment.getApplication() }

    @Test
    fun appInfo() {
        // The six values are joined by spaces, so one assertion compares them all; "d" is the
        // default that getMetaString returns for a key with no entry.
        assertEquals("2.9.521 124 1.0.0 1 true d", listOf(AppUtil.getAppVersionName(), AppUtil.getAppVersionCode(),
            AppUtil.getPluginVersionName(), AppUtil.getPluginVersionCode(), AppUtil.getMetaBoolean("sdk_view_event"),
            AppUtil.getMetaString("none", "d")).joinToString(" "))
        assertTrue(AppUtil.isAppInstalled("com.qualalor.solitaire"))
        assertFalse(AppUtil.isAppInstalled("no.such") || AppUtil.isAppInstalled(null))
        assertEquals("com.lorrivel.solitaire.Solitaire", AppUtil.getLaunchClassName())
        assertEquals("Android", AppUtil.getDeviceOS())
        AppUtil.gotoUrl("http://127.0.0.1/a")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} http://127.0.0.1/a", "${started.action} ${started.data}")
    }

    @Test
    fun rules() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AppUtil.getMD5(""))
        assertEquals("", AppUtil.getMD5(null))
        // Month 0 is January; seconds and milliseconds keep the current time's values. Adding 2
        // hours to 23:00 on Jan 1 gives 01:00 on Jan 2, so the two times fall on different
        // calendar days, and the expected gap is 1.
        val c = Calendar.getInstance().apply { set(2024, 0, 1, 23, 0) }
        val late = c.timeInMillis
        c.add(Calendar.HOUR_OF_DAY, 2)
        assertEquals(1, AppUtil.getDataGapCount(late, c.timeInMillis))
        assertEquals(1, AppUtil.getDataGapCount(0, late))
        assertTrue(AppUtil.canGetClass("java.lang.String"))
        assertFalse(AppUtil.canGetClass("no.Such") || AppUtil.canGetClass(null))
    }
}
