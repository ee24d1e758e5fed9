package com.facebook.internal

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

/**
 * Personalised ads: when refused, each ad request asks for non-personalised ads ("npa").
 */
object PersonalizedAds {
    private var personalized = true

    fun setPersonalized(agree: Boolean) {
        // Only requests built afterwards change; ads already loaded keep their request.
        personalized = agree
    }

    internal fun request(): AdRequest {
        val builder = AdRequest.Builder()
        if (!personalized) builder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
        return builder.build()
    }
}
