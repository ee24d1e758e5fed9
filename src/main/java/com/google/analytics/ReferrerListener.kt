package com.google.analytics

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

internal class ReferrerListener(private val client: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // On any non-OK code the connection is neither read nor ended.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) return

        // endConnection sits inside the block, so any earlier throw leaves the connection open.
        runCatching {
            val referrerUrl = client.installReferrer.installReferrer
            AnalyticsState.installReference = referrerUrl
            ReferrerTracker.parseQuery(referrerUrl)
            client.endConnection()
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // No-op
    }
}
