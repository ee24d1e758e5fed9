/*
 * Loads a HyBid native ad for one placement and hands it to a full-screen activity for display.
 * loadAds stores the fetched ad, sets the ready flag and then tells the optional listener. showAds
 * registers this object as the activity's static data source and starts the activity. The activity
 * reads the ad and countdown from here and reports close and click back through adsClosed and
 * onAdClick.
 */
package com.pl.ads;

import android.app.Activity;
import android.content.Intent;

import com.pl.ads.view.DIYadsListener;
import com.pl.ads.view.FullPubNativeActivity;

import net.pubnative.lite.sdk.models.NativeAd;
import net.pubnative.lite.sdk.request.HyBidNativeAdRequest;

public class FullPubNative {
    public NativeAd mCurNativeAd;
    public Activity mActivity;
    public int mCloseTime = 3;
    public String mPlacement;
    public DIYadsListener mAdListener;
    public HyBidNativeAdRequest mNativeAdRequest;
    public boolean mLoading = false;
    public boolean mReady= false;
    public FullPubNative(Activity activity, String placement, DIYadsListener adListener) {
        mActivity = activity;
        mPlacement = placement;
        mAdListener = adListener;
        mNativeAdRequest = new HyBidNativeAdRequest();
    }

    public void loadAds() {
        // A request already in flight makes this call a no-op; both callbacks clear the flag so a
        // later call can load again.
        if (mLoading) {
            return;
        }
        mLoading = true;

        mNativeAdRequest.load(mPlacement, new HyBidNativeAdRequest.RequestListener() {
            @Override
            public void onRequestSuccess(NativeAd ad) {
                mLoading = false;
                mReady = true;
                mCurNativeAd = ad;
                if (mAdListener != null) {
                    mAdListener.onAdsLoaded();
                }
            }

            @Override
            public void onRequestFail(Throwable throwable) {
                mLoading = false;
                mReady = false;
                if (mAdListener != null) {
                    mAdListener.onAdError();
                }
            }
        });
    }

    public void showAds(Activity activity, int closeTime) {
        mCloseTime = closeTime;
        FullPubNativeActivity.setDataSource(this);
        Intent intent = new Intent(activity, FullPubNativeActivity.class);
        activity.startActivity(intent);
        // Cleared right after launch so the same ad is not reported ready for a second show.
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public void adsClosed() {
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }

    public void onAdClick() {
        if (mAdListener != null) {
            mAdListener.onAdClicked();
        }
    }

    public NativeAd getNativeAd() {
        return mCurNativeAd;
    }
}
