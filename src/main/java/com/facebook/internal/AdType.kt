package com.facebook.internal

/**
 * The ad types; each name is also the key of its ad unit id in the ad config's config.units.
 */
enum class AdType { Interstitial, RewardVideo, Open, Banner, InGame }
