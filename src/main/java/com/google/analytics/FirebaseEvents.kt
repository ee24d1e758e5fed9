package com.google.analytics

import android.os.Bundle
import com.calbetor.lib.base.appContext
import com.google.firebase.analytics.FirebaseAnalytics

// Firebase Analytics: events, the user id and user properties.
object FirebaseEvents {
    /**
     * getInstance returns the same instance each time, so the getter is cheap.
     */
    private val analytics get() = FirebaseAnalytics.getInstance(appContext)

    fun setUserId(id: String) = analytics.setUserId(id)

    // A game's own event name is fitted to Firebase's rules: other characters become "_", 40 at most.
    fun logEvent(name: String?, bundle: Bundle?) = analytics.logEvent(name?.replace(Regex("\\W"), "_")?.take(40), bundle)

    // Firebase's predefined events (e.g. "level_up") go as named.
    fun logStandardEvent(name: String?, bundle: Bundle?) = analytics.logEvent(name, bundle)

    fun setUserProperty(name: String?, value: String?) = analytics.setUserProperty(name, value)
}
