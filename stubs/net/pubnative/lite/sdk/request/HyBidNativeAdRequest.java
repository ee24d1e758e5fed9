// Stand-in for the PubNative HyBid SDK's native ad request (net.pubnative.lite.sdk.request.HyBidNativeAdRequest).
package net.pubnative.lite.sdk.request;

import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.models.NativeAd;

public class HyBidNativeAdRequest {
    public interface RequestListener {
        void onRequestSuccess(NativeAd ad);

        void onRequestFail(Throwable throwable);
    }

    /** Loads an ad for a non-empty zone id; the result arrives on the main looper. */
    public void load(String zoneId, RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.isEmpty()) {
                listener.onRequestFail(new Exception("No fill."));
            } else {
                listener.onRequestSuccess(new NativeAd(zoneId));
            }
        });
    }
}
