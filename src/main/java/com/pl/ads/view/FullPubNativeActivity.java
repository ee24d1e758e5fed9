/*
 * Full-screen activity that renders the native ad held by a FullPubNative handed over through a
 * static field before launch. onCreate fills the text, rating and images from the ad and registers
 * the container for click tracking. It also runs a per-second countdown before the close control
 * works. Closing finishes the activity, notifies the FullPubNative and clears the static
 * reference. Back presses are swallowed, and system bars are hidden again whenever focus returns.
 */
package com.pl.ads.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.internal.plugin.R;
import com.pl.ads.FullPubNative;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

import net.pubnative.lite.sdk.models.NativeAd;

public class FullPubNativeActivity extends Activity {
    /**
     * Static so the launching FullPubNative can hand itself over without an Intent extra;
     * setDataSource must run before the activity starts, and a close-button tap resets it to null.
     */
    public static FullPubNative mFullPubNative;
    public ViewGroup mAdContainer;
    public ImageView mAdBanner;
    public ImageView mAdIcon;
    public TextView mAdTitle;
    public TextView mAdDescription;
    public FrameLayout mAdChoices;
    public Button mAdCallToAction;
    public RatingBar mAdRating;
    public FrameLayout mTimerLayout;
    public TextView mCloseTimer;
    public ImageView mCloseView;

    /**
     * Seconds left on the close countdown, copied from the FullPubNative in onCreate and
     * decremented on the timer thread.
     */
    public int mLeftTime = 3;
    // Immersive fullscreen: hides status and navigation bars
    private void dealSystemUI() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly; onWindowFocusChanged reapplies
        // these flags when focus returns.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    static public void setDataSource(FullPubNative pubNative) {
        mFullPubNative = pubNative;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dealSystemUI();

        // Orientation stays unlocked on API level 26 only; every other level is pinned to
        // portrait.
        if (Build.VERSION.SDK_INT != 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without a data source there is no ad to render, so the activity closes at once.
        if (mFullPubNative == null) {
            finish();
            if (mFullPubNative != null) {
                mFullPubNative.adsClosed();
            }

            mFullPubNative = null;
            return;
        }

        NativeAd ad = mFullPubNative.getNativeAd();
        mLeftTime = mFullPubNative.mCloseTime;
        setContentView(R.layout.native_pubnative);

        mAdContainer = findViewById(R.id.ad_container);
        mAdIcon = findViewById(R.id.ad_icon);
        mAdBanner = findViewById(R.id.ad_banner);
        mAdTitle = findViewById(R.id.ad_title);
        mAdDescription = findViewById(R.id.ad_description);
        mAdChoices = findViewById(R.id.ad_choices);
        mAdCallToAction = findViewById(R.id.ad_call_to_action);
        mAdRating = findViewById(R.id.ad_rating);

        mTimerLayout = findViewById(R.id.timeLayout);
        mCloseTimer = findViewById(R.id.closeTime);
        mCloseView = findViewById(R.id.closeImage);
        // The countdown views are optional in the layout; when timeLayout is absent no timer runs
        // and the close button works immediately.
        if (mTimerLayout != null) {
            if (mLeftTime > 0) {
                mTimerLayout.setVisibility(View.VISIBLE);
                mCloseView.setVisibility(View.GONE);
                mCloseTimer.setText(""+ mLeftTime);

                // The timer fires first after one second and then every second on its own thread,
                // so view changes are posted to the UI thread. With mLeftTime 3 the label reads 3,
                // then 2, then 1, and at the third tick the countdown hides, the close image shows
                // and the timer is cancelled.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        --mLeftTime;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mLeftTime <= 0) {
                                    mTimerLayout.setVisibility(View.GONE);
                                    mCloseView.setVisibility(View.VISIBLE);
                                    timer.cancel();
                                }
                                else {
                                    mCloseTimer.setText(""+ mLeftTime);
                                }
                            }
                        });
                    }
                },1000, 1000);
            }
            else {
                // A zero or negative close time skips the countdown and shows the close image
                // straight away.
                mTimerLayout.setVisibility(View.GONE);
                mCloseView.setVisibility(View.VISIBLE);
            }
        }
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while the countdown is still visible.
                if (mTimerLayout != null) {
                    if (mTimerLayout.getVisibility() == View.VISIBLE) {
                        return;
                    }
                }

                finish();
                if (mFullPubNative != null) {
                    mFullPubNative.adsClosed();
                }

                // Clearing the reference after notifying keeps onDestroy from calling adsClosed a
                // second time.
                mFullPubNative = null;
            }
        });

        mAdTitle.setText(ad.getTitle());
        mAdDescription.setText(ad.getDescription());
        mAdChoices.addView(ad.getContentInfo(this));
        mAdCallToAction.setText(ad.getCallToActionText());
        mAdRating.setRating(ad.getRating());
        Picasso.get().load(ad.getBannerUrl()).into(mAdBanner);
        Picasso.get().load(ad.getIconUrl()).into(mAdIcon);

        // The SDK tracks the whole container; only clicks are forwarded, to
        // FullPubNative.onAdClick and from there to the listener.
        ad.startTracking(mAdContainer, new NativeAd.Listener() {
            @Override
            public void onAdImpression(NativeAd nativeAd, View view) {

            }

            @Override
            public void onAdClick(NativeAd nativeAd, View view) {
                mFullPubNative.onAdClick();
            }
        });

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.ad_open_view);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        ((ViewGroup)findViewById(R.id.ad_container).getParent()).startAnimation(animation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers a destroy that did not go through the close button; after a close tap the
        // reference is already null.
        if (mFullPubNative != null) {
            mFullPubNative.adsClosed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming the back key keeps the ad on screen; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied each time the window regains focus, for example after the
        // notification shade closes.
        if (hasFocus) {
            dealSystemUI();
        }

    }
}
