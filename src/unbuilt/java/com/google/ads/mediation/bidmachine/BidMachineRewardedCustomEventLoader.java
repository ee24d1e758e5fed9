/*
 * Loads and shows a BidMachine rewarded ad for the Google Mobile Ads mediation layer, following
 * the same lifecycle as the interstitial loader but adding reward and video events. loadAd turns
 * the JSON server parameter into a placement and a price floor and starts a load with this object
 * as listener. onAdLoaded registers this object through the load callback and keeps the returned
 * ad callback. Impression, click, reward, close and show-failure events reach that callback only
 * while it is set, and destroy releases the ad and detaches the listener.
 */
package com.google.ads.mediation.bidmachine;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedListener;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.utils.BMError;

import org.json.JSONException;
import org.json.JSONObject;

public class BidMachineRewardedCustomEventLoader implements MediationRewardedAd, RewardedListener {

    private final MediationRewardedAdConfiguration mediationRewardedAdConfiguration;
    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;

    /**
     * Null until onAdLoaded and again after destroy; while null, events meant for it are dropped
     * rather than queued.
     */
    private MediationRewardedAdCallback adCallback;
    private RewardedAd rewardedAd;

    public BidMachineRewardedCustomEventLoader(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                                               @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        this.mediationRewardedAdConfiguration = mediationRewardedAdConfiguration;
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    public void loadAd() {
        Bundle serverParameters = mediationRewardedAdConfiguration.getServerParameters();

        String parameter = serverParameters.getString("parameter");

        // If parsing throws, whatever was read before stays: unparsable JSON leaves a null
        // placement, and a parameter lacking p keeps its placement_id but requests a 0 floor.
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

        // Unlike the interstitial request, no content type is set, so the SDK's default applies.
        RewardedRequest rewardedRequest = new RewardedRequest.Builder()
                .setPriceFloorParams(priceFloorParams)
                .setPlacementId(placementId)
                .build();

        // The ad holds the application context; showAd never uses its own context argument.
        rewardedAd = new RewardedAd(mediationRewardedAdConfiguration.getContext().getApplicationContext());
        rewardedAd.setListener(this);
        rewardedAd.load(rewardedRequest);
    }

    @Override
    public void showAd(@NonNull Context context) {
        // Reports a mapped internal error to the ad callback when no ad is held or canShow is
        // false; before a successful load or after a close there is no callback, so the failure
        // goes nowhere.
        if (rewardedAd != null && rewardedAd.canShow()) {
            rewardedAd.show();
        } else {
            BMError showError = BMError.internal("RewardedAd is null or can be shown");
            int errorCode = BidMachineUtils.transformToAdMobErrorCode(showError);
            AdError error = new AdError(errorCode,
                    "RewardedAd is null or can be shown",
                    "com.google.ads.mediation.bidmachine");
            if (adCallback != null) adCallback.onAdFailedToShow(error); // External call
        }
    }

    /**
     * Close ends this ad: destroy drops both the ad and the callback.
     */
    @Override
    public void onAdClosed(@NonNull RewardedAd rewardedAd, boolean isCallToShowAd) {
        if (adCallback != null) adCallback.onAdClosed(); // External call
        destroy();
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
        adCallback = mediationAdLoadCallback.onSuccess(this); // External call
    }

    @Override
    public void onAdLoadFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError error) {
        AdError adError = new AdError(
                BidMachineUtils.transformToAdMobErrorCode(error),
                error.getMessage(),
                "com.google.ads.mediation.bidmachine");
        mediationAdLoadCallback.onFailure(adError); // External call
        destroy();
    }

    /**
     * One BidMachine impression produces open, video start and impression reports, in that order.
     */
    @Override
    public void onAdImpression(@NonNull RewardedAd rewardedAd) {
        if (adCallback != null) {
            adCallback.onAdOpened(); // External call
            adCallback.onVideoStart(); // External call
            adCallback.reportAdImpression(); // External call
        }
    }

    @Override
    public void onAdShowFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError error) {
        String errorMessage = error.getMessage();
        if (adCallback != null) {
            int errorCode = BidMachineUtils.transformToAdMobErrorCode(error);
            AdError adError = new AdError(errorCode, errorMessage, "com.google.ads.mediation.bidmachine");
            adCallback.onAdFailedToShow(adError); // External call
        }
    }

    /**
     * Only the click is reported; no leave-application event is sent here.
     */
    @Override
    public void onAdClicked(@NonNull RewardedAd rewardedAd) {
        if (adCallback != null) {
            adCallback.reportAdClicked(); // External call
        }
    }

    @Override
    public void onAdExpired(@NonNull RewardedAd rewardedAd) {
        AdError error = new AdError(
                BidMachineUtils.transformToAdMobErrorCode(BMError.Expired),
                BMError.Expired.getMessage(),
                "com.google.ads.mediation.bidmachine");
        // Before a successful load, expiry is a load failure. After it, the ad callback stays, so
        // a later show finds no ad and reports the failure to it.
        if (adCallback == null) mediationAdLoadCallback.onFailure(error);
        // Kept across destroy, which nulls adCallback, so a show after expiry still has a callback
        // to report to.
        MediationRewardedAdCallback loadedCallback = adCallback;
        destroy();
        adCallback = loadedCallback;
    }

    /**
     * A reward marks the video as complete before granting the reward, whose amount is always 0;
     * nothing is sent if no ad callback is set.
     */
    @Override
    public void onAdRewarded(@NonNull RewardedAd rewardedAd) {
        if (adCallback != null) {
            adCallback.onVideoComplete(); // External call
            adCallback.onUserEarnedReward(new BidMachineReward()); // External call
        }
    }

    /**
     * Listener removal comes before destroy so no late SDK event reaches this object; repeated
     * calls find the ad null and only clear the callback again.
     */
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd.destroy();
            rewardedAd = null;
        }
        adCallback = null;
    }

    /**
     * Fixed reward item: every instance reports amount 0 and the same constant type, and no reward
     * data from the SDK is read.
     */
    private static final class BidMachineReward implements RewardItem {

        @Override
        public int getAmount() {
            return 0;
        }

        @Override
        public String getType() {
            return "";
        }
    }
}
