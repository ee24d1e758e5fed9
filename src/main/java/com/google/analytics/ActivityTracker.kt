/*
 * Splits app use into foreground sessions by counting started activities, and reports session ends
 * and per-screen open and close events through ThinkingTracker while switching
 * AnalyticsState.online. init must run first so the view-event flag and launch class name are read
 * before callbacks arrive. The first created activity triggers a one-time SDK setup. Session
 * seconds rise on each timer tick, including in the background, and startSession resets them so
 * background time is dropped.
 */
package com.google.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.plugin.analytics.FirebaseHelper
import com.calbetor.lib.base.TimerTools
import com.calbetor.lib.base.appContext
import com.calbetor.lib.base.kotlin.AppUtil
import org.json.JSONObject

object ActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Reaches 1 when the first activity starts and 0 when the last one stops.
     */
    private var startedActivityCount = 0
    private var sessionSeconds = 0
    private var lastFlushTime = 0L
    private var firstSession = true
    private var sdkInitPending = true
    private var launchClassName = ""
    private var viewEventsEnabled = true

    fun init(app: Application) {
        viewEventsEnabled = AppUtil.getMetaBoolean("sdk_view_event", true)
        launchClassName = AppUtil.getLaunchClassName()
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        initSdk()
    }

    override fun onActivityStarted(activity: Activity) {
        // Moving from A to B runs B's start (count 2) before A's stop (count 1), so no session
        // ends during the switch.
        startedActivityCount++
        if (startedActivityCount == 1) startSession()
        trackViewEvent(activity, "open")
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
        if (startedActivityCount == 0) endSession()
        trackViewEvent(activity, "close")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    fun isBackground(): Boolean = startedActivityCount == 0

    fun initSdk() {
        // Guard makes the setup run once, however many activities are created.
        if (!sdkInitPending) return
        sdkInitPending = false
        val context = appContext.applicationContext
        // The cast assumes the application context is an Application and throws otherwise.
        LifecycleRegistrar.register(context as Application)
        FirebaseHelper.fetchRemoteConfig()
    }

    fun startSession() {
        sessionSeconds = 0
        // Only the first session starts the timer; later sessions reuse it and report new_session
        // instead.
        if (firstSession) {
            firstSession = false
            startTimer()
        } else {
            ThinkingTracker.track("new_session", null)
        }
        AnalyticsState.online = true
    }

    fun endSession() {
        // runCatching swallows a failing put, and the event is still sent.
        val props = JSONObject().apply { runCatching { put("sdk_session_time", sessionSeconds) } }
        ThinkingTracker.track("sdk_close_session", props.toString())
        sessionSeconds = 0
        AnalyticsState.online = false
        throttledFlush()
    }

    fun throttledFlush() {
        val now = System.currentTimeMillis()
        // Stops at 1000 ms and then 1800 ms save only once, because the second is 800 ms later.
        if (now - lastFlushTime > 1000) {
            lastFlushTime = now
            AnalyticsState.saveStartData()
        }
    }

    fun startTimer() {
        TimerTools.startTimer { onTimerTick(it) }
    }

    fun onTimerTick(time: String?) {
        sessionSeconds++
        AnalyticsState.tickOnlineTime()
    }

    fun trackViewEvent(activity: Activity, action: String) {
        if (!viewEventsEnabled) return
        val className = activity.localClassName
        // The launch activity never produces view events.
        if (className == launchClassName) return

        val props = JSONObject().apply {
            runCatching {
                put("sdk_view_name", className)
                put("sdk_view_action", action)
            }
        }
        ThinkingTracker.track("sdk_view_event", props.toString())
    }
}
