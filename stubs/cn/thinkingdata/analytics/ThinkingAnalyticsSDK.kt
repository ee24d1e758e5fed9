// Stand-in for the ThinkingData analytics SDK (TDConfig, ThinkingAnalyticsSDK, TDPresetProperties):
// keeps the distinct id, account id, super and user properties, merges them into each event and
// hands each record to logcat instead of the ThinkingData server.
package cn.thinkingdata.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.util.TimeZone
import java.util.UUID

class TDConfig(val context: Context, val appId: String?) {
    enum class ModeEnum { DEBUG }

    // Every record goes to logcat here, so the debug mode changes nothing.
    fun setMode(mode: ModeEnum) {}

    companion object {
        fun getInstance(context: Context, appId: String?, serverUrl: String?) = TDConfig(context, appId)
    }
}

class TDPresetProperties(val zoneOffset: Double, private val properties: JSONObject) {
    fun toEventPresetProperties() = properties
}

class ThinkingAnalyticsSDK private constructor(private val config: TDConfig) {
    enum class AutoTrackEventType { APP_INSTALL, APP_START, APP_END, APP_CRASH }

    private val prefs = config.context.getSharedPreferences("td_${config.appId}", Context.MODE_PRIVATE)
    private val deviceId = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    private var distinctId = deviceId
    private var accountId: String? = null
    private var superProperties = JSONObject()
    private val userProperties = JSONObject()

    fun identify(id: String?) {
        if (!id.isNullOrEmpty()) distinctId = id
    }

    fun login(id: String) {
        accountId = id
    }

    fun getDistinctId(): String? = distinctId

    fun getDeviceId(): String? = deviceId

    fun getPresetProperties(): TDPresetProperties {
        val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0
        return TDPresetProperties(offset, JSONObject().put("#device_id", deviceId).put("#zone_offset", offset)
            .put("#os_version", Build.VERSION.RELEASE).put("#device_model", Build.MODEL))
    }

    // Only the app start is seen here: it is tracked when auto tracking is enabled.
    fun enableAutoTrack(types: List<AutoTrackEventType>) {
        if (AutoTrackEventType.APP_START in types) track("ta_app_start", JSONObject())
    }

    fun setSuperProperties(properties: JSONObject) {
        merge(superProperties, properties)
    }

    fun unsetSuperProperty(name: String) {
        superProperties.remove(name)
    }

    fun clearSuperProperties() {
        superProperties = JSONObject()
    }

    fun user_set(properties: JSONObject) = user("user_set", properties) { key -> userProperties.put(key, properties.get(key)) }

    fun user_setOnce(properties: JSONObject) = user("user_setOnce", properties) { key ->
        if (!userProperties.has(key)) userProperties.put(key, properties.get(key))
    }

    fun user_add(properties: JSONObject) = user("user_add", properties) { key ->
        userProperties.put(key, userProperties.optDouble(key, 0.0) + properties.optDouble(key, 0.0))
    }

    fun track(name: String, properties: JSONObject) {
        val merged = merge(merge(JSONObject(), superProperties), properties)
        send(record("track", merged).put("#event_name", name).put("user", JSONObject(userProperties.toString())))
    }

    private fun user(type: String, properties: JSONObject, apply: (String) -> Unit) {
        properties.keys().forEach(apply)
        send(record(type, properties))
    }

    private fun record(type: String, properties: JSONObject) = JSONObject().put("#type", type)
        .put("#time", System.currentTimeMillis()).put("#distinct_id", distinctId).put("#account_id", accountId)
        .put("properties", properties)

    private fun merge(target: JSONObject, source: JSONObject): JSONObject {
        source.keys().forEach { target.put(it, source.get(it)) }
        return target
    }

    private fun send(record: JSONObject) {
        Log.i("ThinkingAnalytics", "${config.appId}: $record")
    }

    companion object {
        private val instances = HashMap<String?, ThinkingAnalyticsSDK>()

        fun sharedInstance(config: TDConfig) = instances.getOrPut(config.appId) { ThinkingAnalyticsSDK(config) }

        // Records always go to logcat here.
        fun enableTrackLog(enable: Boolean) {}

        // No outside time server is asked here: event times come from the device clock.
        fun calibrateTimeWithNtp(host: String) {}
    }
}
