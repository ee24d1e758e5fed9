package com.facebook.internal

import com.calbetor.lib.base.SharedPreferencesUtils
import com.calbetor.lib.base.appContext
import com.plugin.analytics.AnalyticsControl
import org.json.JSONObject

/**
 * The user's email: kept in the "user" preferences and set as a user property; the kept one is set
 * again at init.
 */
object UserEmail {
    private fun prefs() = SharedPreferencesUtils(appContext, SharedPreferencesUtils.SP_USER)

    fun restore() {
        set(prefs().get("email", ""))
    }

    fun update(email: String?) {
        // A null or empty email is stored, but the user property already set is not cleared.
        prefs().put("email", email).apply()
        set(email)
    }

    private fun set(email: String?) {
        if (!email.isNullOrEmpty()) AnalyticsControl.setUserProperties(JSONObject().put("email", email))
    }
}
