/*
 * Turns frequent sensor rotation events into one callback per change of the configured screen
 * orientation (portrait or landscape). It keeps the last orientation seen and calls the listener
 * only when the configuration value differs from it.
 */
package com.lorrivel.solitaire;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class NativeOrientationListener extends OrientationEventListener {
    private Context mContext;
    private int currentOrientation;
    private MyOrientationListener mMyOrientationListener;

    public NativeOrientationListener(Context context, MyOrientationListener orientationListener) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.mContext = context;
        this.mMyOrientationListener = orientationListener;
        // Starts from the current configuration, so no callback fires until the orientation
        // actually changes.
        currentOrientation = mContext.getResources().getConfiguration().orientation;
    }

    @Override
    public void onOrientationChanged(int rotation) {
        // The raw rotation angle is ignored; only the configuration's orientation is compared.
        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation != currentOrientation) {
            currentOrientation = orientation;
            // A null listener is allowed, and then only the stored orientation is updated.
            if (mMyOrientationListener != null) {
                mMyOrientationListener.onMyOrientationChanged();
            }
        }
    }
}
