/*
 * Wraps Firebase App, Messaging and Remote Config behind availability checks. When a Firebase
 * class is missing from the classpath, calls do nothing or return zero defaults. Each check is a
 * synchronized lazy value, computed once through AppUtil.canGetClass. Push on/off becomes a topic
 * subscription run on ThreadPool, and the default topic is built from the device's whole-hour UTC
 * offset. Remote config is fetched first, then activated on ThreadPool when the fetch completes.
 */
package com.plugin.analytics

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.calbetor.lib.base.ThreadPool
import com.calbetor.lib.base.kotlin.AppUtil

import java.util.Calendar

import kotlin.jvm.JvmStatic

object FirebaseHelper {

    /**
     * Each lazy value runs its class lookup once, on first use, and keeps the result for the life
     * of the process.
     */
    private val appAvailable = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { hasAppClass() }
    private val messagingAvailable = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { hasMessagingClass() }
    private val remoteConfigAvailable = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { hasRemoteConfigClass() }

    @JvmStatic
    fun getGMT(): Int {
        return try {
            val tz = Calendar.getInstance().timeZone
            // The offset is taken now, so the current DST counts. Integer division truncates
            // toward zero: +5:30 gives 5, and -3:30 gives -3.
            val offsetMillis = tz.getOffset(System.currentTimeMillis())
            val offsetSeconds = offsetMillis / 1000
            offsetSeconds / 3600
        } catch (e: Exception) {
            0
        }
    }

    @JvmStatic
    fun setPushStatus(open: Boolean) {
        // Example: at UTC+8 the topic is "daily1_8", and at UTC-3:30 it is "daily1_-3".
        setPushStatus(open, "daily1_${getGMT()}")
    }

    @JvmStatic
    fun setPushStatus(open: Boolean, channel: String) {
        // Both the App class and the Messaging class must be present, or nothing is queued. The
        // method returns before the subscription actually happens.
        if (!canUseMessaging()) return
        ThreadPool.addTask { setTopicSubscribed(open, channel) }
    }

    @JvmStatic
    fun getRemoteBoolean(key: String): Boolean {
        // The four getters return Firebase's own static defaults for missing keys: false, 0, 0.0
        // or "". The same values come back when the classes are absent.
        if (!canUseRemoteConfig()) return false
        return FirebaseRemoteConfig.getInstance().getBoolean(key)
    }

    @JvmStatic
    fun getRemoteLong(key: String): Long {
        if (!canUseRemoteConfig()) return 0L
        return FirebaseRemoteConfig.getInstance().getLong(key)
    }

    @JvmStatic
    fun getRemoteDouble(key: String): Double {
        if (!canUseRemoteConfig()) return 0.0
        return FirebaseRemoteConfig.getInstance().getDouble(key)
    }

    @JvmStatic
    fun getRemoteString(key: String): String {
        if (!canUseRemoteConfig()) return ""
        return FirebaseRemoteConfig.getInstance().getString(key)
    }

    fun initFirebase(context: Context) {
        // Only the App class is checked here. initializeApp has to run before other Firebase calls
        // can reach a default app.
        if (!isAppAvailable()) return
        FirebaseApp.initializeApp(context)
    }

    fun fetchRemoteConfig() {
        if (!isRemoteConfigAvailable()) return
        // 60 is the minimum cache age in seconds. The completion handler never inspects the task,
        // so activate runs whether or not the fetch succeeded.
        FirebaseRemoteConfig.getInstance().fetch(60).addOnCompleteListener(::onFetchComplete)
    }

    private fun onFetchComplete(task: Task<Void>) {
        ThreadPool.addTask { activateRemoteConfig() }
    }

    private fun activateRemoteConfig() {
        FirebaseRemoteConfig.getInstance().activate()
    }

    /**
     * Unlike setPushStatus, this performs no availability check of its own.
     */
    fun setTopicSubscribed(subscribe: Boolean, topic: String) {
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
    }

    fun isAppAvailable(): Boolean = appAvailable.value

    fun isMessagingAvailable(): Boolean = messagingAvailable.value

    fun isRemoteConfigAvailable(): Boolean = remoteConfigAvailable.value

    fun canUseMessaging(): Boolean = isAppAvailable() && isMessagingAvailable()

    fun canUseRemoteConfig(): Boolean = isAppAvailable() && isRemoteConfigAvailable()

    private fun hasAppClass(): Boolean =
        AppUtil.canGetClass("com.google.firebase.FirebaseApp")

    private fun hasMessagingClass(): Boolean =
        AppUtil.canGetClass("com.google.firebase.messaging.FirebaseMessaging")

    private fun hasRemoteConfigClass(): Boolean =
        AppUtil.canGetClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig")
}
