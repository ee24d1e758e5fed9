// Stand-in for Firebase Analytics: checks event and user property names as Firebase does and
// hands events, the user id and user properties to logcat instead of Google Analytics.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setUserId(id: String?) = Log.i(TAG, "user id $id")

    fun logEvent(name: String?, params: Bundle?) = log("event", name, 40, params)

    fun setUserProperty(name: String?, value: String?) = log("user property", name, 24, value)

    // A name starts with a letter, has only letters, digits and "_", and no reserved prefix.
    private fun log(kind: String, name: String?, max: Int, value: Any?) {
        // Unlike Firebase, reserved event names go unchecked here.
        if (name != null && name.matches(Regex("[A-Za-z]\\w{0,${max - 1}}")) && !name.matches(Regex("(firebase|google|ga)_.*"))) {
            Log.i(TAG, "$kind $name $value")
        } else {
            Log.e(TAG, "invalid $kind name $name")
        }
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
