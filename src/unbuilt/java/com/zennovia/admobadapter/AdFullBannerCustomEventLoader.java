/*
 * Serves a banner from a Google Ad Manager ad unit inside mediation, using the "parameter" server
 * value directly as the ad unit ID. loadAd builds an AdManagerAdView at smart banner size, starts
 * the request and attaches an AdListener. The listener forwards the load outcome to the mediation
 * load callback. Later clicks, impressions and closes go to the callback returned by onSuccess.
 * getView hands the view to mediation for display.
 */
package com.zennovia.admobadapter;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class AdFullBannerCustomEventLoader implements MediationBannerAd {

    /**
     * Created in loadAd; getView returns null before then.
     */
    private AdManagerAdView adManagerAdView;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    private final MediationBannerAdConfiguration mediationBannerAdConfiguration;
    /**
     * Assigned only in the listener's onAdLoaded from onSuccess; the click, impression and close
     * handlers report through it.
     */
    private MediationBannerAdCallback bannerAdCallback;

    public AdFullBannerCustomEventLoader(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd,
            MediationBannerAdCallback> mediationAdLoadCallback) {
        this.mediationBannerAdConfiguration = mediationBannerAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        String adUnitsString = mediationBannerAdConfiguration.getServerParameters().getString("parameter");
        adManagerAdView = new AdManagerAdView(mediationBannerAdConfiguration.getContext());
        // SMART_BANNER is used whatever AdSize the mediation configuration requested.
        adManagerAdView.setAdSize(AdSize.SMART_BANNER);
        adManagerAdView.setAdUnitId(adUnitsString);
        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        adManagerAdView.loadAd(adRequest);
        // Captured because inside the anonymous AdListener "this" refers to the listener, not to
        // this loader.
        AdFullBannerCustomEventLoader adapter = this;

        adManagerAdView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdClicked() {
                bannerAdCallback.reportAdClicked();
            }

            @Override
            public void onAdClosed() {
                bannerAdCallback.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Code to be executed when an ad request fails.
                Log.e("===", "Banner Failed" + error.getMessage());
                // Every load error is reported with the same "No fill." message; only the log
                // keeps the SDK's message.
                mediationAdLoadCallback.onFailure("No fill.");
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                bannerAdCallback.onAdOpened();
                // One impression is reported as an open followed by an impression, in that order.
                bannerAdCallback.reportAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("===", "Banner Loaded");
                // The callback returned by onSuccess becomes the target for all later events from
                // this view.
                bannerAdCallback = mediationAdLoadCallback.onSuccess(adapter);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });
    }

    @Override
    public View getView() {
        if (adManagerAdView != null) {
            return adManagerAdView;
        }
        return null;
    }
}
