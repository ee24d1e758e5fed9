/*
 * Serves as the mediation adapter entry point for the Google Mobile Ads SDK. It reports the SDK
 * and adapter versions, initializes BidMachine, and hands each ad load to a per-format loader.
 * initialize gathers the distinct non-empty source_id values from each configuration's "parameter"
 * JSON and starts BidMachine with one of them. Success is signalled from BidMachine's own
 * callback. Each load method creates a new loader, stores it in that format's field and calls its
 * loadAd; the loader then answers the mediation callback itself.
 */
package com.google.ads.mediation.bidmachine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import io.bidmachine.BidMachine;
import io.bidmachine.InitializationCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BidMachineCustomEvent  extends Adapter {

    /**
     * Each field holds only the latest loader of its format, because every load call overwrites
     * the reference.
     */
    private BidMachineBannerCustomEventLoader bidMachineBannerCustomEventLoader;
    private BidMachineInterstitialCustomEventLoader bidMachineInterstitialCustomEventLoader;
    private BidMachineRewardedCustomEventLoader bidMachineRewardedCustomEventLoader;

    @Override
    public VersionInfo getSDKVersionInfo() {
        // split takes a regular expression, so the dot is escaped; "2.3.3" yields major 2, minor
        // 3, micro 3.
        String versionString = "2.3.3";

        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = Integer.parseInt(splits[2]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public VersionInfo getVersionInfo() {
        // Four parts are folded into three fields, with micro computed as 100 × third + fourth.
        String versionString = "2.3.3.29";

        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = (100 * Integer.parseInt(splits[2])) + Integer.parseInt(splits[3]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // Collecting into a set drops a source_id that repeats across configurations.
        Set<String> keys = new HashSet<>();
        for(MediationConfiguration configuration : list) {
            Bundle bundle = configuration.getServerParameters();
            String param = bundle.getString("parameter");
            String key = null;
            // When a configuration's JSON is malformed or lacks source_id, the error is printed
            // and key stays null, so the isEmpty check below skips that configuration.
            try {
                JSONObject jsonObject = new JSONObject(param);
                key = jsonObject.getString("source_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!TextUtils.isEmpty(key)) {
                keys.add(key);
            }
        }
        // Without any source_id the initialization fails at once.
        if (keys.isEmpty()) {
            initializationCompleteCallback.onInitializationFailed("No source_id in the mediation configurations");
            return;
        }
        // Only the first source_id in set order is used, and with several distinct IDs which one
        // is first is not fixed.
        BidMachine.initialize(context, keys.iterator().next(), new InitializationCallback() {
            @Override
            public void onInitialized() {
                // Success is reported only when BidMachine finishes its own initialization, not
                // when initialize returns.
                initializationCompleteCallback.onInitializationSucceeded();
            }
        });
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // Each banner request gets a fresh loader that owns the request; this adapter only starts
        // it.
        bidMachineBannerCustomEventLoader = new BidMachineBannerCustomEventLoader(mediationBannerAdConfiguration, mediationAdLoadCallback);
        bidMachineBannerCustomEventLoader.loadAd();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // Same pattern as banners: a new loader per request, which then reports to the given
        // callback.
        bidMachineInterstitialCustomEventLoader = new BidMachineInterstitialCustomEventLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
        bidMachineInterstitialCustomEventLoader.loadAd();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // Same pattern again for rewarded ads.
        bidMachineRewardedCustomEventLoader = new BidMachineRewardedCustomEventLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        bidMachineRewardedCustomEventLoader.loadAd();
    }

}
