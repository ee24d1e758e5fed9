/*
 * Fetches the install referrer and fans its query parameters out as user properties.
 * fetchInstallReferrer starts a client connection whose ReferrerListener stores the raw referrer
 * in AnalyticsState and passes it to parseQuery. parseQuery records each pair and the whole
 * string, then reports the install.
 */
package com.google.analytics

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.plugin.analytics.InstallLink
import com.calbetor.lib.base.kotlin.AppUtil
import org.json.JSONObject

object ReferrerTracker {
    val referrerClassAvailable: Boolean by lazy { isReferrerClassPresent() }

    fun isReferrerClassPresent(): Boolean {
        return AppUtil.canGetClass("com.android.installreferrer.api.InstallReferrerClient")
    }

    fun isReferrerEnabled(): Boolean = referrerClassAvailable

    fun fetchInstallReferrer(context: Context) {
        if (!isReferrerEnabled()) return
        // A stored referrer means an earlier fetch already succeeded, so no new connection is
        // opened.
        if (AnalyticsState.installReference.isNotEmpty()) return

        val client = InstallReferrerClient.newBuilder(context.applicationContext).build()
        client.startConnection(ReferrerListener(client))
    }

    internal fun parseQuery(referrer: String) {
        // Pairs without exactly one "=" are dropped, e.g. "a=1&b&c=2=3" records only a=1, and
        // nothing is URL-decoded.
        referrer.split("&")
            .map { pair -> pair.split("=").let { kv -> if (kv.size == 2) kv[0] to kv[1] else null } }
            .filterNotNull()
            .forEach { (key, value) -> recordParam(key, value) }

        recordParam("utm", referrer)
        InstallLink.reportInstallReferrer()
    }

    private fun recordParam(key: String, value: String) {
        val props = JSONObject()
        runCatching { props.put(key, value) }
        ThinkingTracker.userSet(props)
        FirebaseEvents.setUserProperty(key, value)
    }
}
