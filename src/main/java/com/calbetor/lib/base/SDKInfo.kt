/*
 * Logging helpers: d discards every message, while dInternal writes to Android's debug log,
 * joining the tags into a bracketed label and prefixing the message with a main-or-other thread
 * marker.
 */
package com.calbetor.lib.base

import android.os.Looper
import android.util.Log

object SDKInfo {

    // 不输出日志
    fun d(tags: List<String>? = null, msg: Any? = null) {
    }

    // 内部使用日志
    fun dInternal(tags: List<String>? = null, msg: Any? = null) {
        Log.d(formatTags(tags), formatWithThread(msg))
    }


    private fun formatWithThread(msg: Any?): String {
        return (when {
            Looper.getMainLooper() == Looper.myLooper() -> "(main)"
            else -> "(other)"
        }) + " " + msg
    }

    /**
     * Tags ["a","b"] become "[a][b]"; null tags fall back to "[SDK]".
     */
    private fun formatTags(tags: List<String>?): String =
        tags?.joinToString(separator = "][", prefix = "[", postfix = "]") ?: "[SDK]"
}
