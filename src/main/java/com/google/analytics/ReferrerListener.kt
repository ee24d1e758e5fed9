package com.google.analytics

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

internal class ReferrerListener(private val client: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // On any non-OK code the connection is ended without being read.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            client.endConnection()
            return
        }

        // endConnection follows the block, so the connection is ended even when reading throws.
        runCatching {
            val referrerUrl = client.installReferrer.installReferrer
            AnalyticsState.installReference = referrerUrl
            ReferrerTracker.parseQuery(referrerUrl)
        }.onFailure { it.printStackTrace() }
        client.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {
        // No-op
    }
}
