/*
 * Loads and shows a BidMachine interstitial for the Google Mobile Ads mediation layer by
 * translating BidMachine listener events into mediation callbacks. loadAd parses a JSON server
 * parameter into a placement and a price floor, then starts a load with this object as listener. A
 * successful load hands this object to the load callback and keeps the ad callback it returns for
 * later events; load errors go to the load callback instead. Close, load failure and expiry
 * release the BidMachine ad through destroy.
 */
package com.google.ads.mediation.bidmachine;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

import io.bidmachine.AdContentType;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialListener;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.utils.BMError;

import org.json.JSONException;
import org.json.JSONObject;

public class BidMachineInterstitialCustomEventLoader implements MediationInterstitialAd, InterstitialListener {

    private final MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration;
    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;

    /**
     * Set only by onAdLoaded, and null before that and after destroy; each forwarding method
     * checks it, so events that arrive without it are dropped.
     */
    private MediationInterstitialAdCallback adCallback;
    private InterstitialAd interstitialAd;

    public BidMachineInterstitialCustomEventLoader(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                                   @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        this.mediationInterstitialAdConfiguration = mediationInterstitialAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    /**
     * The load result arrives later through onAdLoaded, onAdLoadFailed or onAdExpired, not as a
     * return value.
     */
    public void loadAd() {
        Bundle serverParameters = mediationInterstitialAdConfiguration.getServerParameters();

        String parameter = serverParameters.getString("parameter");

        // These defaults survive a JSONException because fields read before the failing one keep
        // their values: a parameter with placement_id but no p key requests that placement with a
        // 0 floor, and unparsable JSON leaves a null placement.
        String placementId = null;
        double price = 0d;

        try {
            JSONObject jsonObject = new JSONObject(parameter);
            placementId = jsonObject.getString("placement_id");
            price = jsonObject.getDouble("p");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PriceFloorParams priceFloorParams = new PriceFloorParams().addPriceFloor(price);

        InterstitialRequest request = new InterstitialRequest.Builder()
                .setAdContentType(AdContentType.All)
                .setPriceFloorParams(priceFloorParams)
                .setPlacementId(placementId)
                .build();

        // Uses the application context, and attaches the listener before load so the load result
        // reaches this object.
        interstitialAd = new InterstitialAd(mediationInterstitialAdConfiguration.getContext().getApplicationContext());
        interstitialAd.setListener(this);
        interstitialAd.load(request);
    }

    @Override
    public void showAd(@NonNull Context context) {
        // A missing ad (never loaded or already destroyed) or one the SDK cannot show becomes an
        // internal BidMachine error mapped to an AdMob code; with no ad callback, as after a close
        // or load failure, nothing is reported.
        if (interstitialAd != null && interstitialAd.canShow()) {
            interstitialAd.show();
        } else {
            BMError showError = BMError.internal("InterstitialAd is null or can be shown");
            int errorCode = BidMachineUtils.transformToAdMobErrorCode(showError);
            AdError error = new AdError(errorCode,
                    "InterstitialAd is null or can be shown",
                    "com.google.ads.mediation.bidmachine");
            if (adCallback != null) adCallback.onAdFailedToShow(error); // External call
        }
    }

    /**
     * Reports the close, then destroys, which also clears the ad callback, so a later showAd
     * reports nothing.
     */
    @Override
    public void onAdClosed(@NonNull InterstitialAd interstitialAd, boolean isCallToShowAd) {
        if (adCallback != null) adCallback.onAdClosed(); // External call
        destroy();
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        adCallback = mediationAdLoadCallback.onSuccess(this); // External call
    }

    @Override
    public void onAdLoadFailed(@NonNull InterstitialAd interstitialAd, @NonNull BMError error) {
        AdError adError = new AdError(
                BidMachineUtils.transformToAdMobErrorCode(error),
                error.getMessage(),
                "com.google.ads.mediation.bidmachine");
        mediationAdLoadCallback.onFailure(adError); // External call
        destroy();
    }

    @Override
    public void onAdImpression(@NonNull InterstitialAd interstitialAd) {
        if (adCallback != null) {
            adCallback.onAdOpened(); // External call
            adCallback.reportAdImpression(); // External call
        }
    }

    /**
     * The ad is not destroyed here, so another showAd can try again, since it checks canShow.
     */
    @Override
    public void onAdShowFailed(@NonNull InterstitialAd interstitialAd, @NonNull BMError error) {
        String errorMessage = error.getMessage();
        if (adCallback != null) {
            int errorCode = BidMachineUtils.transformToAdMobErrorCode(error);
            AdError adError = new AdError(errorCode, errorMessage, "com.google.ads.mediation.bidmachine");
            adCallback.onAdFailedToShow(adError); // External call
        }
    }

    @Override
    public void onAdClicked(@NonNull InterstitialAd interstitialAd) {
        if (adCallback != null) {
            adCallback.reportAdClicked(); // External call
            adCallback.onAdLeftApplication(); // External call
        }
    }

    @Override
    public void onAdExpired(@NonNull InterstitialAd interstitialAd) {
        AdError error = new AdError(
                BidMachineUtils.transformToAdMobErrorCode(BMError.Expired),
                BMError.Expired.getMessage(),
                "com.google.ads.mediation.bidmachine");
        // Before a successful load, expiry is a load failure. After it, the ad callback stays, so
        // a later show finds no ad and reports the failure to it.
        if (adCallback == null) mediationAdLoadCallback.onFailure(error);
        // destroy clears adCallback, so it is saved first and put back afterwards.
        MediationInterstitialAdCallback loadedCallback = adCallback;
        destroy();
        adCallback = loadedCallback;
    }

    /**
     * The listener is removed before destroying so the SDK sends nothing more here; a second call
     * finds the ad null and only clears the callback.
     */
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }
        adCallback = null;
    }
}
