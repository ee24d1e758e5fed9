/*
 * Single-method callback handed one result string; callers may pass null.
 */
package com.calbetor.lib.base;

public interface OnCallBackListener {
    void onCallBack(String result);
}
