/*
 * Listens for the close-system-dialogs broadcast. When its reason is "recentapps" and the tracker
 * does not report the app as in the background, it asks the activity tracker for a throttled
 * flush.
 */
package com.google.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class RecentAppsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reason = intent.getStringExtra("reason")
        if (reason.isNullOrEmpty()) return
        if (reason == "recentapps" && !ActivityTracker.isBackground()) {
            ActivityTracker.throttledFlush()
        }
    }

    companion object {
        /**
         * Prevents double registration. The single receiver stays registered on the application
         * context, since nothing here unregisters it.
         */
        private var instance: RecentAppsReceiver? = null

        fun register(context: Context) {
            if (instance != null) return
            instance = RecentAppsReceiver()
            // From API 33 the receiver is registered as not exported, so other apps cannot send to
            // it directly.
            if (Build.VERSION.SDK_INT >= 33) {
                context.applicationContext.registerReceiver(instance, IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"), Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.applicationContext.registerReceiver(instance, IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
            }
        }
    }
}
