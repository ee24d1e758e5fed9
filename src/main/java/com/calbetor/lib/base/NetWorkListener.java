/*
 * Receives a request's outcome: a failure code with message, or the response text.
 */
package com.calbetor.lib.base;

public interface NetWorkListener {
    void onRequestFailed(int code, String message);

    void onRequestSuccess(String result);
}
