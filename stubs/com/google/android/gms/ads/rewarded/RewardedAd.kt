// Stands in for Google Mobile Ads' rewarded ad (see ../Ads.kt).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.deliver

class RewardedAd private constructor() : FullScreenAd() {
    /**
     * Always grants the reward, unlike the SDK, where the user must earn it.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(activity, listener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            deliver(adUnitId, callback) { RewardedAd() }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardItem
