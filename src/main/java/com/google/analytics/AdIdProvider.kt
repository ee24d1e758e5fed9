package com.google.analytics

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.calbetor.lib.base.kotlin.AppUtil

// Adjust: the adid, events by token or by name, purchases and revenue.
object AdIdProvider {
    fun adjustInstance() = Adjust.getDefaultInstance()

    // The Adjust adid, on the main thread once Adjust has started.
    fun fetchAdjustAdId(callback: (String) -> Unit) = adjustInstance().getAdid { callback(it) }

    fun trackEventToken(token: String?) = adjustInstance().trackEvent(AdjustEvent(token))

    // A name is sent on its token from the remote config, up to adjustEventWindowPeriod days
    // after install.
    fun trackEventName(name: String?) {
        // A null name returns at once. An unknown name gives "" and nothing is sent.
        val token = AnalyticsState.adjustEventTokens.optString(name ?: return)
        val days = AppUtil.getDataGapCount(AnalyticsState.installTime, System.currentTimeMillis())
        // The limit is inclusive: with a window of 7, day 7 is still sent.
        if (token.isNotEmpty() && days <= AnalyticsState.adjustEventWindowPeriod) trackEventToken(token)
    }

    // A purchase is revenue on the token of "purchase".
    fun trackPurchase(value: Double, currency: String?) =
        trackRevenue(AnalyticsState.adjustEventTokens.optString("purchase"), value, currency)

    fun trackRevenue(token: String?, revenue: Double, currency: String?) =
        adjustInstance().trackEvent(AdjustEvent(token).apply { setRevenue(revenue, currency) })
}
