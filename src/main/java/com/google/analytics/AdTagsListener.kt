/*
 * Turns a tag-service response into lowercase "key:value" strings and appends them to a shared
 * list. It then always calls next, so the chained request goes ahead whether this one succeeds,
 * fails or returns malformed data.
 */
package com.google.analytics

import com.calbetor.lib.base.NetWorkListener
import org.json.JSONArray
import org.json.JSONObject

class AdTagsListener(private val next: () -> Unit, private val tags: MutableList<String>) : NetWorkListener {
    override fun onRequestFailed(code: Int, msg: String?) {
        RemoteConfigManager.logDebug("AdTags.failed:code=$code,msg=$msg")
        next()
    }

    override fun onRequestSuccess(result: String) {
        RemoteConfigManager.logDebug("AdTags.success:$result")
        try {
            // The "data" field is itself a JSON string, so it is parsed a second time. For
            // example, {"data":"{\"geo\":[\"US\",\"\"],\"vip\":1}"} adds "geo:us" and "vip:1" and
            // skips the empty entry.
            val json = JSONObject(JSONObject(result).getString("data"))
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json[key]
                if (value is JSONArray) {
                    for (j in 0 until value.length()) {
                        val valueItem = value[j]
                        if (valueItem == null || valueItem == JSONObject.NULL || valueItem == "") continue
                        tags.add("$key:$valueItem".lowercase())
                    }
                } else {
                    if (value == JSONObject.NULL || value == "") continue
                    tags.add("$key:$value".lowercase())
                }
            }
        } catch (ignored: Throwable) {
        }
        next()
    }
}
