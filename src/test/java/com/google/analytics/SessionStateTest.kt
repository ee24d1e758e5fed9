/*
 * Tests session tracking and saved state. Starting and stopping an activity flips
 * AnalyticsState.online; a one-second TimerTools listener counts online time; a stop writes
 * onLineAllTime to the "start_data" preferences. Session events are read back from the
 * ThinkingAnalytics log. A CLOSE_SYSTEM_DIALOGS broadcast can also trigger a save. saveStartData
 * and loadState store and load the state, falling back to an older file or to a new install. fresh
 * resets static fields by reflection, so each test starts as a new process would.
 */
package com.google.analytics

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import com.calbetor.lib.base.FileHelper
import com.calbetor.lib.base.TimerTools
import com.calbetor.lib.base.kotlin.BaseDataBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
class SessionStateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A shorter name for the AnalyticsState object.
     */
    private val state get() = AnalyticsState

    // Robolectric starts no manifest provider: the system's part.
    @Before
    fun start() {
        Robolectric.setupContentProvider(AnalyticsInitProvider::class.java)
    }

    /**
     * Reads the saved online time. The "{}" default has no such key, so getDouble throws if
     * nothing has been saved yet.
     */
    private fun saved() = JSONObject(app.getSharedPreferences("start_data", 0).getString("start_data", "{}")!!).getDouble("onLineAllTime")

    // Each test gets a new app, but objects keep what earlier tests left: start as a new process.
    private fun fresh(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).run { isAccessible = true; set(null, value) }

    @Test
    fun sessionsOnlineTimeAndSaving() {
        // Resets the tracker's counters and flags, so this activity counts as the first session of
        // a new process.
        for ((name, value) in listOf("startedActivityCount" to 0, "firstSession" to true, "sdkInitPending" to true, "lastFlushTime" to 0L))
            fresh(ActivityTracker::class.java, name, value)
        // Dropping the stored instance leaves no receiver from an earlier test in place.
        fresh(RecentAppsReceiver::class.java, "instance", null)
        TimerTools.cancelTimer()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(state.online)
        // The first session starts the one-second timer; its ticks are played here.
        val tick = TimerTools.listeners.single()
        TimerTools.cancelTimer()
        fresh(ActivityTracker::class.java, "sessionSeconds", 0)
        // From a count of 59, one tick gives 0 and adds 1.0 to onLineAllTime.
        state.run { onLineCount = 59; onLineAllTime = 0.0 }
        tick.onCallBack(null)
        assertEquals(0 to 1.0, state.onLineCount to state.onLineAllTime)
        activity.stop()
        // The stop marks the app offline and saves the 1.0 reached so far.
        assertEquals(false to 1.0, state.online to saved())
        tick.onCallBack(null)
        assertEquals(0, state.onLineCount)
        // Back within a second: a new session, no second timer, and the stop does not save again.
        state.onLineAllTime = 5.0
        activity.restart()
        assertTrue(TimerTools.listeners.isEmpty())
        activity.stop()
        assertEquals(1.0, saved(), 0.0)
        // Each log message holds JSON after ": ".
        val events = ShadowLog.getLogsForTag("ThinkingAnalytics").map { JSONObject(it.msg.substringAfter(": ")) }
        assertEquals(listOf("open", "close", "open", "close"), events.filter { it.optString("#event_name") == "sdk_view_event" }
            .map { it.getJSONObject("properties").getString("sdk_view_action") })
        assertEquals(listOf("sdk_close_session", "new_session", "sdk_close_session"), events.map { it.optString("#event_name") }
            .filter { it.contains("session") })
        // sessionSeconds was reset to 0 before the one tick, so the closed session lasted 1
        // second.
        assertEquals(1, events.first { it.optString("#event_name") == "sdk_close_session" }.getJSONObject("properties").getInt("sdk_session_time"))

        // The recents key saves only while in the foreground and only with a reason.
        fresh(ActivityTracker::class.java, "lastFlushTime", 0L)
        val recents = Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS")
        // Same action as the line above, plus the "recentapps" reason extra.
        val reason = Intent(recents).putExtra("reason", "recentapps")
        fun send(intent: Intent): Double {
            app.sendBroadcast(intent)
            shadowOf(getMainLooper()).idle()
            return saved()
        }
        // In the background, neither broadcast saves: the file still holds 1.0 although
        // onLineAllTime is 5.0.
        assertEquals(listOf(1.0, 1.0), listOf(send(reason), send(recents)))
        activity.restart()
        // In the foreground, only the broadcast with the reason saves, writing 5.0.
        assertEquals(listOf(1.0, 5.0), listOf(send(recents), send(reason)))
    }

    @Test
    fun stateSavedAndLoaded() {
        // startTime is saved, and the assertion below expects it back as lastOpenTime.
        state.run { groupA = "A"; playDay = 4; installTime = 5L; startTime = 7L; userId = "u" }
        state.mtfEventValues = JSONObject("""{"level":{"loop":2}}""")
        val device = state.deviceId
        state.saveStartData()
        state.run { groupA = "B"; playDay = 0; userId = ""; mtfEventValues = JSONObject() }
        state.loadState(app)
        // After a load, oldDevice is true and the device id is kept.
        assertEquals(listOf("A", 4, 5L, 7L, "u", device, true), state.run { listOf(groupA, playDay, installTime, lastOpenTime, userId, deviceId, oldDevice) })
        assertEquals(2, state.mtfEventValues.getJSONObject("level").getInt("loop"))
        // loadState also copies userId and deviceId into BaseDataBridge.
        assertEquals("u" to device, BaseDataBridge.userId to BaseDataBridge.deviceId)

        // Without saved preferences the older "local_data" file is read; without either, a new install.
        app.getSharedPreferences("start_data", 0).edit().clear().commit()
        val file = app.filesDir.path + "/local_data"
        // The file has no groupA or installTime, so the load below leaves groupA as "null" and
        // sets installTime to the current time.
        FileHelper.saveCfgFile(file, """{"playDay":2,"userId":"f","oldDevice":false}""")
        state.loadState(app)
        assertEquals(listOf(2, "f", "null"), listOf(state.playDay, BaseDataBridge.userId, state.groupA))
        assertTrue(System.currentTimeMillis() - state.installTime < 5000)
        // An unreadable file is treated like no data at all: defaults, plus a newly made device id
        // of 36 characters.
        FileHelper.saveCfgFile(file, "not json")
        state.loadState(app)
        assertEquals(0 to "", state.playDay to state.userId)
        assertNotEquals(device, state.deviceId)
        assertEquals(36, BaseDataBridge.deviceId.length)
    }
}
