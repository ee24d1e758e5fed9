/*
 * Callback invoked when the device's configured screen orientation changes.
 */
package com.lorrivel.solitaire;

public interface MyOrientationListener {
    void onMyOrientationChanged();
}
