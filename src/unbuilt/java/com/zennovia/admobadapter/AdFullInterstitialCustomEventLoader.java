/*
 * Loads a Google Ad Manager interstitial for the ad unit ID in the "parameter" server value and
 * presents it through mediation. loadAd first prepares a FullScreenContentCallback and then calls
 * AdManagerInterstitialAd.load. On success the ad is stored, the callback is attached, and the
 * mediation interstitial callback is obtained from onSuccess; any failure is reported as "No
 * fill.". showAd displays the stored ad. Dismissal clears the stored ad, after which showAd does
 * nothing.
 */
package com.zennovia.admobadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class AdFullInterstitialCustomEventLoader implements MediationInterstitialAd {

    /**
     * Obtained from onSuccess once the ad loads; every full-screen event handler reports through
     * it.
     */
    private MediationInterstitialAdCallback interstitialAdCallback;
    /**
     * Non-null from a successful load until the ad is dismissed.
     */
    private AdManagerInterstitialAd adManagerInterstitialAd;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;
    private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;

    public AdFullInterstitialCustomEventLoader(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                               MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        // Built before the load starts so that it can be attached as soon as the ad arrives.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Code to be invoked when the ad dismissed full screen content.
                adManagerInterstitialAd = null;
                // The stored ad has already been cleared at this point, so a later showAd call
                // does nothing.
                interstitialAdCallback.onAdClosed();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Code to be invoked when the ad showed full screen content.
                interstitialAdCallback.onAdOpened();
                // Showing is reported as an open followed by an impression.
                interstitialAdCallback.reportAdImpression();
            }

            @Override
            public void onAdClicked() {
                interstitialAdCallback.reportAdClicked();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // The SDK's AdError is passed through unchanged.
                interstitialAdCallback.onAdFailedToShow(adError);
            }
        };
        String adUnitsString = mediationInterstitialAdConfiguration.getServerParameters().getString("parameter");
        AdManagerInterstitialAd.load(mediationInterstitialAdConfiguration.getContext(), adUnitsString, new AdManagerAdRequest.Builder().build(),
                new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                        Log.e("===", "Inter Loaded");
                        adManagerInterstitialAd = interstitialAd;
                        adManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                        // The qualified "this" names the outer loader, because a bare "this" here
                        // would be the load callback.
                        interstitialAdCallback = mediationAdLoadCallback.onSuccess(AdFullInterstitialCustomEventLoader.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("===", "Inter Failed" + loadAdError.getMessage());
                        // Every load error yields the same "No fill." message; the log line keeps
                        // the SDK's message.
                        mediationAdLoadCallback.onFailure("No fill.");
                    }
                });
    }

    @Override
    public void showAd(Context context) {
        // Does nothing when no ad is loaded or the ad was dismissed. The context must be an
        // Activity, because any other Context makes the cast throw ClassCastException.
        if(adManagerInterstitialAd != null)
            adManagerInterstitialAd.show((Activity)context);
    }
}
