/*
 * Loads a BidMachine banner for Google Mobile Ads mediation and relays its events back. loadAd
 * reads a placement ID and price floor from the JSON in the "parameter" server value and maps the
 * requested AdSize to one of three fixed BidMachine sizes. It then builds a BannerRequest and
 * loads a BannerView with this object as its listener. A successful load calls onSuccess and keeps
 * the returned callback for impression and click reports. A failed load, or expiry before success,
 * reports failure through the load callback, and both paths tear down through destroy.
 */
package com.google.ads.mediation.bidmachine;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.banner.BannerListener;
import io.bidmachine.banner.BannerRequest;
import io.bidmachine.banner.BannerSize;
import io.bidmachine.banner.BannerView;
import io.bidmachine.utils.BMError;

import org.json.JSONException;
import org.json.JSONObject;

public class BidMachineBannerCustomEventLoader implements MediationBannerAd, BannerListener {

    /**
     * Receives onSuccess from onAdLoaded, or onFailure from the size check, onAdLoadFailed or an
     * early onAdExpired.
     */
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    private final MediationBannerAdConfiguration mediationBannerAdConfiguration;

    /**
     * Created in loadAd and returned by getView; destroy releases it and sets it back to null.
     */
    private BannerView bannerView;
    /**
     * Set only from onSuccess in onAdLoaded and cleared by destroy; the event handlers use its
     * null state to tell whether a load has succeeded.
     */
    private MediationBannerAdCallback bannerAdCallback;

    public BidMachineBannerCustomEventLoader(MediationBannerAdConfiguration adConfiguration,
                                             MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        mediationBannerAdConfiguration = adConfiguration;
        mediationAdLoadCallback = callback;
    }

    public void loadAd() {
        Bundle serverParameters = mediationBannerAdConfiguration.getServerParameters();
        // Expected to be a JSON object string carrying "placement_id" and "p" keys.
        String param = serverParameters.getString("parameter");
        String placementId = null;
        double priceFloor = 0.0d;
        // On malformed JSON or a missing key the exception is printed and loading continues, with
        // placementId left null and the floor left at 0.0 unless the placement ID was already
        // read.
        try {
            JSONObject response = new JSONObject(param);
            placementId = response.getString("placement_id");
            priceFloor = response.getDouble("p");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PriceFloorParams priceFloorParams = new PriceFloorParams().addPriceFloor(priceFloor);
        // This check runs before any view is created, so an unsupported size such as 320x100 fails
        // the load without a BidMachine request.
        if(transformToBannerSize(mediationBannerAdConfiguration.getAdSize()) == null) {
            mediationAdLoadCallback.onFailure(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Input AdSize not supported", "com.google.ads.mediation.bidmachine"));
            return;
        }
        // The size is mapped a second time here; the check above guarantees it is non-null.
        BannerRequest adRequest = new BannerRequest.Builder()
                .setSize(transformToBannerSize(mediationBannerAdConfiguration.getAdSize()))  // set banner size
                .setPlacementId(placementId)  // set banner placement ID
                .setPriceFloorParams(priceFloorParams)
                .build();
        //init and load banner
        bannerView = new BannerView(mediationBannerAdConfiguration.getContext().getApplicationContext());
        // The listener is attached before load so that every load outcome reaches this object.
        bannerView.setListener(this);
        bannerView.load(adRequest);
    }

    /**
     * Examples: 300x250 maps to Size_300x250; 300x50 gives null because the width matches but the
     * height does not; 468x60 matches no case and falls through to null.
     */
    private BannerSize transformToBannerSize(AdSize adSize) {
        // Width and height must both match one of the fixed sizes.
        switch (adSize.getWidth()) {
            case 320:
                return adSize.getHeight() == 50 ? BannerSize.Size_320x50 : null;
            case 300:
                return adSize.getHeight() == 250 ? BannerSize.Size_300x250 : null;
            case 728:
                return adSize.getHeight() == 90 ? BannerSize.Size_728x90 : null;
        }
        return null;
    }

    @Override
    public void onAdLoaded(BannerView bannerView) {
        // The returned callback is kept for the impression and click reports that follow.
        bannerAdCallback = mediationAdLoadCallback.onSuccess(this);
    }

    @Override
    public void onAdLoadFailed(BannerView bannerView, BMError bmError) {
        // BidMachineUtils converts the BMError into an AdMob error code, and the domain string
        // names this adapter; destroy then releases the unused view.
        mediationAdLoadCallback.onFailure(new AdError(BidMachineUtils.transformToAdMobErrorCode(bmError), bmError.getMessage(), "com.google.ads.mediation.bidmachine"));
        destroy();
    }

    @Override
    public void onAdImpression(BannerView bannerView) {
        // An impression that arrives while no load has succeeded is dropped.
        if (bannerAdCallback != null) {
            bannerAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onAdShowFailed(BannerView bannerView, BMError bmError) {

    }

    /**
     * One click is reported to mediation as a click, then an open, then leaving the application,
     * in that order.
     */
    @Override
    public void onAdClicked(BannerView bannerView) {
        if (bannerAdCallback != null) {
            bannerAdCallback.reportAdClicked();
            bannerAdCallback.onAdOpened();
            bannerAdCallback.onAdLeftApplication();
        }
    }

    @Override
    public void onAdExpired(BannerView bannerView) {
        // Expiry before a successful load is reported through the load callback as a failure;
        // either way the view is torn down.
        if (bannerAdCallback == null) mediationAdLoadCallback.onFailure(new AdError(BidMachineUtils.transformToAdMobErrorCode(BMError.Expired), BMError.Expired.getMessage(), "com.google.ads.mediation.bidmachine"));
        // After a reported success, destroy also clears bannerAdCallback, so later events from
        // this view are ignored.
        destroy();
    }

    @Override
    public View getView() {
        // Null before loadAd and after destroy.
        return bannerView;
    }

    /**
     * The listener is detached before the view is destroyed so that the view cannot call back into
     * this object; a second call only clears the callback again.
     */
    public void destroy() {
        if (bannerView != null) {
            bannerView.setListener(null);
            bannerView.destroy();
            bannerView = null;
        }
        bannerAdCallback = null;
    }
}
