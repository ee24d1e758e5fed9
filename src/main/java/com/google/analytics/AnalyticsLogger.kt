/*
 * Sends analytics log messages to SDKInfo.d with "ANA" always first in the tag list; logTag drops
 * an empty tag instead of passing it on.
 */
package com.google.analytics

import com.calbetor.lib.base.SDKInfo

object AnalyticsLogger {
    fun logTag(
        tag: String,
        message: Any?,
    ) {
        logTags(
            tag.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList(),
            message,
        )
    }

    fun logTags(
        tags: List<String>,
        message: Any?,
    ) {
        val list = mutableListOf("ANA")
        list.addAll(tags)
        SDKInfo.d(list, message)
    }
}
