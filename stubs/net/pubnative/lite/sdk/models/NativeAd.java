// Stand-in for the PubNative HyBid SDK's native ad (net.pubnative.lite.sdk.models.NativeAd).
package net.pubnative.lite.sdk.models;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NativeAd {
    public interface Listener {
        void onAdImpression(NativeAd ad, View view);

        void onAdClick(NativeAd ad, View view);
    }

    private final String mZoneId;

    public NativeAd(String zoneId) {
        mZoneId = zoneId;
    }

    public String getTitle() {
        return "Ad of zone " + mZoneId;
    }

    public String getDescription() {
        return "A native ad served for zone " + mZoneId + ".";
    }

    public String getCallToActionText() {
        return "Install";
    }

    /**
     * A fixed rating for every zone; HyBid's comes from the served ad.
     */
    public float getRating() {
        return 4.5f;
    }

    public String getIconUrl() {
        return "http://127.0.0.1/" + mZoneId + "/icon.png";
    }

    public String getBannerUrl() {
        return "http://127.0.0.1/" + mZoneId + "/banner.png";
    }

    /** The ad choices mark. */
    public View getContentInfo(Context context) {
        TextView view = new TextView(context);
        view.setText("AdChoices");
        return view;
    }

    /** Reports the impression at once and each click on the view. */
    public void startTracking(View view, final Listener listener) {
        view.setOnClickListener(v -> listener.onAdClick(this, v));
        // HyBid reports it only once the view shows on screen.
        listener.onAdImpression(this, view);
    }
}
