/*
 * Two-way result callback: a success string, or a failure code and message.
 */
package com.calbetor.lib.base;

public interface OnCallBackDelegate {
    void onSuccess(String result);

    void onFailure(int code, String message);
}
