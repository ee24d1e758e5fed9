// Stand-in for Cocos2d-x's Cocos2dxActivity: the host activity that makes the GL view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No renderer is set, unlike Cocos2d-x.
        setContentView(new Cocos2dxGLSurfaceView(this));
    }
}
