/*
 * Static bridge between the Cocos2dx Lua game scripts and the AdController ad SDK. initAd stores
 * the activity and registers the rewarded video listener, which must happen before showForm runs,
 * since showForm uses that activity. log8 stores a Lua callback id before showing a rewarded
 * video, and the listener later reports "true" or "false" to that Lua function and clears the id.
 * Most other methods forward one call to AdController with a fixed "scene" placement or the
 * caller's argument.
 */
package com.lorrivel.solitaire;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.plugin.sdk.AdController;
import com.plugin.sdk.RewardedVideoListener;
import com.plugin.sdk.SDKConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class Firebase {
    /**
     * Lua function id stored by start; -1 until start runs.
     */
    private static int mLuaNativeFunctionId = -1;
    /**
     * Lua callback waiting for the current rewarded video result; -1 means none is pending, and
     * callLuaFunction then does nothing.
     */
    private static int mLuaFunctionId = -1;
    public static Activity activity;

    public static void initAd(Activity activity, RelativeLayout ad_group) {
        SDKConfig.SDKConfigBuilder builder = new SDKConfig.SDKConfigBuilder();
        builder.setRewardedAdListener(mRewardedVideoListener);
        Firebase.activity = activity;
        AdController.init(activity, builder.build());
    }

    public static void start(Activity activity, int nativeFunctionId) {
        // Reads the config asset line by line and joins the lines without separators. Any
        // exception, such as a missing asset, bad JSON or no "server" key, is caught here.
        try (InputStreamReader inputReader = new InputStreamReader(activity.getAssets().open("scr/config.json"));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null)
                result += line;

            JSONObject jsonObject = new JSONObject(result);
            boolean server = "cn".equals(jsonObject.getString("server"));
        } catch (Exception e) {
        }
        // Set after the try block, so the id is stored whatever happened while reading the config.
        mLuaNativeFunctionId = nativeFunctionId;
    }

    public static void onStart_() {
    }


    public static void onPause_() {
    }


    public static void onDestroy_() {
    }


    public static void onResume_() {
    }


    public static void onStop_() {
    }

    /**
     * adType is not used; an interstitial is always shown with placement "scene".
     */
    public static void log(String adType) {
        AdController.showInterstitial("scene");
    }

    public static void log1(String adType) {
        AdController.showBanner(adType);
    }

    public static void log2() {
        AdController.hideBanner();
    }

    public static int log13() {
        return AdController.getBannerHeight();
    }

    public static String getConfigConstant() {
        return "";
    }

    /**
     * The id is stored before the video is requested so the listener can answer it. A second call
     * before any result replaces the first id, and that first Lua function then gets no callback.
     */
    public static void log8(int id) {
        mLuaFunctionId = id;
        AdController.showRewardVideo("scene");
    }


    public static boolean log9() {
        return AdController.isBannerReady();
    }


    public static boolean log10() {
        return AdController.isRewardVideoReady();
    }


    public static boolean log11() {
        return AdController.isBannerReady();
    }


    public static boolean log12() {
        return AdController.isInterstitialReady();
    }

    public static void log15(String json) {
        AdController.showInGameAds("scene", json);
    }

    public static void log16() {
        AdController.hideInGameAds();
    }

    public static boolean log17() {
        return AdController.isInGameAdsReady();
    }

    public static void log18() {
        AdController.showOpenAds("scene");
    }

    public static boolean log20() {
        return AdController.isOpenAdsReady();
    }

    public static boolean isOpenAdsReady() {
        return AdController.isOpenAdsReady();
    }

    public static void showOpenAds(String placement) {
        AdController.showOpenAds(placement);
    }

    public static void adControlerStart(String adControllerName) {
        return;
    }

    // 奖励视频监听
    public static RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        // 广告准备完毕
        @Override
        public void rewardVideoReady() {
        }

        // 广告播放结束的回调，在这里给用户发奖励
        @Override
        public void rewardVideoCompleted() {
            // Reset to -1 after reporting, so a repeated completion or failure callback finds a
            // negative id and calls nothing.
            callLuaFunction(mLuaFunctionId, "true");
            mLuaFunctionId = -1;
        }

        // 广告失败的回调
        @Override
        public void rewardVideoFailed() {
            // A null message is turned into "false" by callLuaFunction.
            callLuaFunction(mLuaFunctionId, null);
            mLuaFunctionId = -1;
        }
    };

    /**
     * Queues the Lua call on the Cocos2dx GL surface's event queue instead of running it on the
     * SDK callback's thread. The Lua function is released after its single call, so each stored id
     * is answered at most once.
     */
    private static void callLuaFunction(int functionId, String message) {
        if (functionId < 0) return;
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, message);
                } else {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, "false");
                }
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
            }
        });
    }

    public static boolean isShowForm() {
        // AdController.isShowForm is called twice, once for the log line and once for the return
        // value.
        System.out.println("欧盟CMP弹窗===========" + AdController.isShowForm());
        return AdController.isShowForm();
    }

    public static void resetForm() {
        AdController.resetForm();
    }

    public static void showForm() {
        // Posts the form display to the activity's UI thread, so activity must already be set by
        // initAd.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdController.showForm();
            }
        });
    }

}
