// Stand-in for Firebase Cloud Messaging's topic subscriptions: each change goes to logcat instead
// of the Firebase server.
package com.google.firebase.messaging

import android.util.Log
import com.google.firebase.FirebaseApp

class FirebaseMessaging private constructor() {
    /**
     * Returns the log call's Int, not Firebase's Task.
     */
    fun subscribeToTopic(topic: String) = Log.i("FirebaseMessaging", "subscribed to $topic")

    fun unsubscribeFromTopic(topic: String) = Log.i("FirebaseMessaging", "unsubscribed from $topic")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseApp.getInstance().let { FirebaseMessaging() }
    }
}
