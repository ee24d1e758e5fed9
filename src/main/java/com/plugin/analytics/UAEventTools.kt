/*
 * Public entry points such as levelCompleted, addLTV and sessionStart each call recordEvent with
 * an event name, an optional key, a value and an optional suffix. recordEvent fans that call out
 * over frequency windows. For each window, dispatchFrequencyEvent looks up the target points in
 * AnalyticsState.universalPoints and adds the value to a running total kept in
 * AnalyticsState.mtfEventValues. It then hands each point to fireFrequencyPoints, which decides
 * how many events were earned. logPointEvent builds the event name, and logToAnalytics sends it to
 * the platforms chosen in AnalyticsState.universalPointsPlatform.
 */
package com.plugin.analytics

import com.google.analytics.AdIdProvider
import com.google.analytics.AnalyticsState
import com.google.analytics.FirebaseEvents
import com.google.analytics.ThinkingTracker
import com.calbetor.lib.base.kotlin.formatEventKey
import com.calbetor.lib.base.kotlin.optOrSetJsonObject
import kotlin.jvm.JvmStatic
import kotlin.math.min
import org.json.JSONArray

/**
 * Turns gameplay and revenue signals into milestone analytics events named
 * "sdk_ua_<event>_<frequency>_<key>_<point><suffix>", driven by point tables from
 * AnalyticsState.universalPoints.
 */
object UAEventTools {
    /**
     * These names are the top-level keys in both universalPoints and mtfEventValues, and the
     * <event> part of every logged name.
     */
    const val LEVEL_KEY = "level"

    const val ITEM_KEY = "item"
    const val ONLINE_KEY = "online"
    const val CUSTOM_KEY = "custom"
    const val LTV_KEY = "ltv"
    const val SESSION_KEY = "session"
    const val TASK_KEY = "task"
    const val ACTIVITY_KEY = "activity"
    const val REVIVE_KEY = "revive"
    const val INTERSTITIAL_KEY = "int"
    const val REWARD_VIDEO_KEY = "rv"

    @JvmStatic
    fun levelCompleted(levelKey: String?) {
        // Only this entry point rejects a null or empty key; useItem and taskCompleted pass a null
        // key on, which switches dispatch to the keyless lookup.
        if (levelKey == null || levelKey.isEmpty()) return
        recordEvent(LEVEL_KEY, levelKey, 1.0, null)
    }

    @JvmStatic
    fun useItem(itemKey: String?) {
        recordEvent(ITEM_KEY, itemKey, 1.0, null)
    }

    @JvmStatic
    fun onLinePlay() {
        // Uses no key and the suffix "min": with a point of 5, the loop window logs
        // "sdk_ua_online_loop_5min".
        recordEvent(ONLINE_KEY, null, 1.0, "min")
    }

    fun recordEvent(eventName: String, eventKey: String?, value: Double, suffix: String?) {
        dispatchFrequencyEvent(eventName, "loop", eventKey, value, suffix, 30)
        dispatchFrequencyEvent(eventName, "once", eventKey, value, suffix, 30)

        // Integer days since AnalyticsState.installTime; for example 36 hours gives 1, so the 1D
        // to 7D windows all fire, while on day 3 only 3D to 7D fire.
        val daysSinceInstall = (System.currentTimeMillis() - AnalyticsState.installTime) / (1000 * 60 * 60 * 24)
        for (day in 1..7) {
            if (daysSinceInstall <= day) {
                dispatchFrequencyEvent(eventName, "loop_${day}D", eventKey, value, suffix, 30)
                dispatchFrequencyEvent(eventName, "once_${day}D", eventKey, value, suffix, 30)
            }
        }
        // The 90D windows ignore install age and are gated only by launchCount against 90. Every
        // window keeps its own total, so one value counts toward each window it is dispatched to.
        dispatchFrequencyEvent(eventName, "loop_90D", eventKey, value, suffix, 90)
        dispatchFrequencyEvent(eventName, "once_90D", eventKey, value, suffix, 90)
    }

    fun logPointEvent(frequency: String, eventName: String, key: String?, point: Double, suffix: String?) {
        val keyPrefix = if (key != null) "${key}_" else ""
        // Non-LTV points are truncated, so 2.9 prints as 2; LTV points go through formatEventKey
        // instead.
        val pointLabel = if (eventName == LTV_KEY) formatEventKey(point) else point.toInt()
        val suffixLabel = suffix ?: ""
        // Every dot becomes an underscore; for example, event level, frequency once_3D, key 10 and
        // point 1.0 give "sdk_ua_level_once_3D_10_1".
        val eventKeyName = "sdk_ua_${eventName}_${frequency}_$keyPrefix$pointLabel$suffixLabel".replace(".", "_")
        logToAnalytics(eventKeyName)
    }

    fun dispatchFrequencyEvent(eventName: String, frequency: String, eventKey: String?, value: Double, suffix: String?, dayLimit: Int) {
        // Once AnalyticsState.launchCount exceeds dayLimit, nothing is dispatched for that window.
        if (AnalyticsState.launchCount > dayLimit) return
        try {
            val pointsData = AnalyticsState.universalPoints
            val eventData = pointsData.optJSONObject(eventName) ?: return
            // With a key, the points sit at universalPoints[event][frequency][key], as in
            // {"level":{"loop":{"10":[1,5]}}}; without one, universalPoints[event][frequency] is
            // itself the array.
            val pointsJson: JSONArray? = if (eventKey != null) {
                eventData.optJSONObject(frequency)?.optJSONArray(eventKey)
            } else {
                eventData.optJSONArray(frequency)
            }

            // Returning here also skips accumulation, so a window with no points keeps no total.
            if (pointsJson == null || pointsJson.length() == 0) return
            // Activity values are ranks, so they are compared as given and never summed.
            val totalValue = if (ACTIVITY_KEY != eventName) {
                accumulateValue(eventName, frequency, eventKey, value)
            } else value

            // A non-numeric entry makes getDouble throw; the catch below then skips the remaining
            // points, after the total has already been stored.
            for (index in 0 until pointsJson.length()) {
                val targetPoint = pointsJson.getDouble(index)
                fireFrequencyPoints(eventName, frequency, eventKey, targetPoint, totalValue, suffix, value)
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    /**
     * Adds value to the total stored at mtfEventValues[event][frequency][key], or at
     * [event][frequency] when there is no key, and returns the new total: a stored 2.0 plus 1.0
     * stores and returns 3.0. If anything inside runCatching throws, 0.0 is returned, which
     * fireFrequencyPoints treats as nothing to fire.
     */
    fun accumulateValue(eventName: String, frequency: String, eventKey: String?, value: Double): Double {
        var accumulatedValue = 0.0
        runCatching {
            val mtfEventData = AnalyticsState.mtfEventValues
            val eventData = mtfEventData.optOrSetJsonObject(eventName)
            if (eventKey != null) {
                val frequencyData = eventData.optOrSetJsonObject(frequency)
                val currentValue = frequencyData.optDouble(eventKey, 0.0)
                accumulatedValue = value + currentValue
                frequencyData.put(eventKey, accumulatedValue)
            } else {
                val currentValue = eventData.optDouble(frequency, 0.0)
                accumulatedValue = value + currentValue
                eventData.put(frequency, accumulatedValue)
            }
        }
        return accumulatedValue
    }

    @JvmStatic
    fun addLTV(value: Double?) {
        // Null, zero and negative amounts are dropped before any window is touched; customEvent
        // applies the same test.
        if (value == null || value <= 0) return
        recordEvent(LTV_KEY, null, value, null)
    }

    @JvmStatic
    fun customEvent(key: String?, value: Double?) {
        if (value == null || value <= 0) return
        recordEvent(CUSTOM_KEY, key, value, null)
    }

    fun logToAnalytics(eventKey: String) {
        try {
            // Each digit is tested on its own, so "13" sends to ThinkingTracker and AdIdProvider,
            // and a string with none of 1, 2 or 3 sends nothing.
            val setting = AnalyticsState.universalPointsPlatform
            if (setting.contains("1")) ThinkingTracker.track(eventKey, null)
            if (setting.contains("2")) FirebaseEvents.logEvent(eventKey, null)
            if (setting.contains("3")) AdIdProvider.trackEventName(eventKey)
        } catch (error: Exception) {
            error.printStackTrace()
        }
    }

    @JvmStatic
    fun activityCompleted(rank: Int?) {
        // The rank itself becomes the value and is compared against points without summing.
        if (rank == null || rank <= 0) return
        recordEvent(ACTIVITY_KEY, null, rank.toDouble(), null)
    }

    @JvmStatic
    fun taskCompleted(taskKey: String?) {
        recordEvent(TASK_KEY, taskKey, 1.0, null)
    }

    @JvmStatic
    fun sessionStart() {
        recordEvent(SESSION_KEY, null, 1.0, null)
    }

    @JvmStatic
    fun wint() {
        recordEvent(INTERSTITIAL_KEY, null, 1.0, null)
    }

    @JvmStatic
    fun wrv() {
        recordEvent(REWARD_VIDEO_KEY, null, 1.0, null)
    }

    @JvmStatic
    fun revived() {
        recordEvent(REVIVE_KEY, null, 1.0, null)
    }

    fun fireFrequencyPoints(eventName: String, frequency: String, eventKey: String?, targetPoint: Double, currentValue: Double, suffix: String?, addedValue: Double) {
        // This check also keeps the division below from using a zero divisor.
        if (currentValue == 0.0 || targetPoint == 0.0) return

        if (frequency.startsWith("loop")) {
            if (ACTIVITY_KEY == eventName) {
                // Fires on every call whose rank is at or below the point: rank 2 against points
                // [1, 3, 10] logs the 3 and 10 events each time.
                if (currentValue <= targetPoint) {
                    logPointEvent(frequency, eventName, eventKey, targetPoint, suffix)
                }
            } else {
                // Counts the multiples of the point crossed by this update. With point 5, a total
                // of 8 plus 4 gives 12, so 2 minus 1 logs once; 8 plus 20 gives 28, so 5 minus 1
                // is 4, which is capped to 3.
                val newMilestone = (currentValue / targetPoint).toInt()
                val previousMilestone = ((currentValue - addedValue) / targetPoint).toInt()
                // at most three repeated events per update
                val milestones = min(newMilestone - previousMilestone, 3)
                repeat(milestones) {
                    logPointEvent(frequency, eventName, eventKey, targetPoint, suffix)
                }
            }
        } else if (frequency.startsWith("once")) {
            if (ACTIVITY_KEY == eventName) {
                if (currentValue <= targetPoint) {
                    // Marks each point as sent under mtfEventValues[activity][frequency] with a
                    // key such as "3.0", so a given rank point logs once per window.
                    val eventTypeJson = AnalyticsState.mtfEventValues
                    val thisEventJson = eventTypeJson.optOrSetJsonObject(eventName)
                    val frequencyJson = thisEventJson.optOrSetJsonObject(frequency)
                    val pointKey = targetPoint.toString()
                    if (!frequencyJson.optBoolean(pointKey, false)) {
                        frequencyJson.put(pointKey, true)
                        logPointEvent(frequency, eventName, eventKey, targetPoint, suffix)
                    }
                }
            } else {
                // Fires only on the update that crosses the point: with point 10, a total of 8
                // plus 3 gives 11 and fires, but the next update starting from 11 does not.
                if (currentValue >= targetPoint && currentValue - addedValue < targetPoint) {
                    logPointEvent(frequency, eventName, eventKey, targetPoint, suffix)
                }
            }
        }
    }
}
