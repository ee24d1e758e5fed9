/*
 * Rewarded-video callbacks registered through SDKConfig.SDKConfigBuilder.setRewardedAdListener and
 * kept on SDKConfig.
 */
package com.plugin.sdk

interface RewardedVideoListener {
    fun rewardVideoReady()
    fun rewardVideoCompleted()
    fun rewardVideoFailed()
}
