// Stand-in for the Adjust SDK (com.adjust.sdk: Adjust, AdjustInstance, AdjustConfig, AdjustEvent,
// AdjustAttribution and the listeners): makes and keeps the adid in preferences, reports the
// attribution of a new install, and hands each event to logcat instead of Adjust's servers.
package com.adjust.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

class AdjustConfig(val context: Context, val appToken: String?, val environment: String) {
    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

class AdjustEvent(val eventToken: String?) {
    private var revenue = ""

    fun setRevenue(revenue: Double, currency: String?) {
        this.revenue = " revenue=$revenue $currency"
    }

    override fun toString() = "token=$eventToken$revenue"
}

class AdjustAttribution(@JvmField val adid: String, @JvmField val network: String)

fun interface OnAttributionChangedListener {
    fun onAttributionChanged(attribution: AdjustAttribution)
}

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String)
}

class AdjustInstance {
    private val main = Handler(Looper.getMainLooper())
    private var config: AdjustConfig? = null
    private var listener: OnAttributionChangedListener? = null
    private val adidListeners = mutableListOf<OnAdidReadListener>()

    fun setAttributionListener(listener: OnAttributionChangedListener?) {
        this.listener = listener
    }

    // The first start of an install makes the adid; no click was seen, so its attribution is
    // Organic. Results arrive on the main thread.
    @Synchronized
    fun initSdk(config: AdjustConfig) {
        if (config.appToken.isNullOrEmpty()) {
            Log.e(TAG, "Missing App Token")
            return
        }
        this.config = config
        val prefs = config.context.getSharedPreferences("adjust", Context.MODE_PRIVATE)
        if (!prefs.contains("adid")) {
            val attribution = AdjustAttribution(UUID.randomUUID().toString().replace("-", ""), "Organic")
            prefs.edit().putString("adid", attribution.adid).apply()
            main.post { listener?.onAttributionChanged(attribution) }
        }
        adidListeners.forEach(::getAdid)
        adidListeners.clear()
    }

    fun trackEvent(event: AdjustEvent) {
        when {
            config == null -> Log.e(TAG, "Adjust not initialized, event dropped")
            event.eventToken.isNullOrEmpty() -> Log.e(TAG, "Missing Event Token")
            else -> Log.i(TAG, "event $event")
        }
    }

    // Waits for the start when the adid is not known yet.
    @Synchronized
    fun getAdid(listener: OnAdidReadListener) {
        val adid = config?.context?.getSharedPreferences("adjust", Context.MODE_PRIVATE)?.getString("adid", null)
        if (adid == null) adidListeners += listener else main.post { listener.onAdidRead(adid) }
    }

    private companion object {
        const val TAG = "Adjust"
    }
}

object Adjust {
    private val instance = AdjustInstance()

    @JvmStatic
    fun getDefaultInstance() = instance
}
