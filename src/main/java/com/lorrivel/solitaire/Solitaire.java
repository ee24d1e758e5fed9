package com.lorrivel.solitaire;

import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.calbetor.lib.base.NotchUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The game's activity: the Cocos2d-x GL view with the ad layout over it.
 */
public class Solitaire extends Cocos2dxActivity implements MyOrientationListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overlays the GL view, which fills the content, so ads draw above the game.
        RelativeLayout adGroup = new RelativeLayout(this);
        addContentView(adGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The ad layer is handed over for Firebase.initAd to place ads.
        Firebase.initAd(this, adGroup);
        // Margins are sent on each orientation change; nothing is sent here at start.
        new NativeOrientationListener(this, this).enable();
    }

    // Sends the new display margins ("top/left/bottom/right") to Lua on the GL thread.
    @Override
    public void onMyOrientationChanged() {
        // Read on the calling thread; only the Lua call has to run on the GL thread, which owns
        // the Lua state.
        final String margin = NotchUtils.getDisplayMargin(this);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onDisplayMargin", margin);
            }
        });
    }

    // Called by MyApplication when the app comes back from the background.
    public void comeBack() {
        if (Firebase.isOpenAdsReady()) {
            // "scene" is a fixed scene name.
            Firebase.showOpenAds("scene");
        }
    }
}
