package com.facebook.internal

import com.google.android.gms.ads.OnPaidEventListener
import com.plugin.analytics.SDKData

/**
 * Banner height and this user's ad eCPM; every impression's paid value is counted in the eCPM
 * record of SDKData.
 */
object AdMetrics {
    /** Height in px of the banner while it is shown, else 0. */
    fun bannerHeight(): Int {
        // Reads the layout height set in showBanner, i.e. the AdSize in pixels.
        return AdManager.bannerFrame?.layoutParams?.height ?: 0
    }

    /** Average eCPM of the counted impressions, 0 before any. */
    fun averageEcpm(): Double {
        val record = SDKData.getAdEcpmRecord()
        val count = record.optInt("count")
        // Example: count 4 and sum 6.0 give 1.5.
        return if (count > 0) record.optDouble("sum", 0.0) / count else 0.0
    }

    // An impression's eCPM is its value per thousand: micros / 1000.
    internal val paidListener = OnPaidEventListener { value ->
        val record = SDKData.getAdEcpmRecord()
        // Example: valueMicros 1500 adds 1.5 to sum and 1 to count.
        record.put("count", record.optInt("count") + 1).put("sum", record.optDouble("sum", 0.0) + value.valueMicros / 1000.0)
        SDKData.setAdEcpmRecord(record)
    }
}
