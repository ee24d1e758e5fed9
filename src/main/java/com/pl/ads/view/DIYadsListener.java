package com.pl.ads.view;

/**
 * Events of a FullPubNative ad.
 */
public interface DIYadsListener {
    void onAdsLoaded();

    void onAdError();

    void onAdClosed();

    void onAdClicked();
}
