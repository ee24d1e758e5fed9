/*
 * Loads a rewarded ad for the ad unit ID in the "parameter" server value and relays its
 * full-screen events to mediation. loadAd prepares a FullScreenContentCallback and then calls
 * RewardedAd.load. On success the ad is stored, the callback is attached, and the mediation
 * rewarded callback is obtained from onSuccess. Any load error is reported as "No fill.". The
 * show, dismiss and click events then report through that stored callback.
 */
package com.zennovia.admobadapter;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdFullRewardedCustomEventLoader implements MediationRewardedAd {

    /**
     * Obtained from onSuccess when the ad loads; all full-screen event handlers report through it.
     */
    private MediationRewardedAdCallback rewardedAdCallback;
    /**
     * Non-null from a successful load until the ad is dismissed.
     */
    private RewardedAd rewardedAd;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;

    public AdFullRewardedCustomEventLoader(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                           MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                rewardedAdCallback.onAdOpened();
                rewardedAdCallback.reportAdImpression();
                // Showing is reported as an open, then an impression, then the start of the video,
                // in that order.
                rewardedAdCallback.onVideoStart();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                rewardedAd = null;
                // The stored ad is cleared before the close is reported to mediation.
                rewardedAdCallback.onAdClosed();
            }

            @Override
            public void onAdClicked() {
                rewardedAdCallback.reportAdClicked();
            }

        };
        String adUnitsString = mediationRewardedAdConfiguration.getServerParameters().getString("parameter");
        // Captured because inside the anonymous load callback "this" refers to the callback, not
        // to this loader.
        AdFullRewardedCustomEventLoader adapter = this;
        // Unlike the interstitial loader, this uses a plain AdRequest rather than an
        // AdManagerAdRequest.
        RewardedAd.load(mediationRewardedAdConfiguration.getContext(), adUnitsString, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewarded) {
                // Code to be executed when an ad finishes loading.
                Log.e("===", "RewardedAd Loaded");
                rewardedAd = rewarded;
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                // The full-screen callback is attached before onSuccess, so events after success
                // find it in place.
                rewardedAdCallback = mediationAdLoadCallback.onSuccess(adapter);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.e("===", "RewardedAd Failed" + adError.getMessage());
                // Every load error yields the same "No fill." message; the log keeps the SDK's
                // message.
                mediationAdLoadCallback.onFailure("No fill.");
            }
        });
    }

    @Override
    public void showAd(Context context) {
    }
}
