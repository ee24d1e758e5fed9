// Stand-in for the Adjust SDK (com.adjust.sdk: Adjust, AdjustInstance, AdjustConfig, AdjustEvent,
// AdjustAttribution and the listeners): makes and keeps the adid in preferences, reports the
// attribution and deferred deep link of a new install, and hands each event to logcat instead of
// Adjust's servers.
package com.adjust.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.UUID

class AdjustConfig(val context: Context, val appToken: String?, val environment: String) {
    internal var deferredDeeplinkListener: OnDeferredDeeplinkResponseListener? = null

    fun setOnDeferredDeeplinkResponseListener(listener: OnDeferredDeeplinkResponseListener?) {
        deferredDeeplinkListener = listener
    }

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

// Returns whether Adjust should open the link itself; this stand-in opens none.
fun interface OnDeferredDeeplinkResponseListener {
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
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

    // The first start of an install makes the adid. The click behind the install is read from the
    // Play install referrer: its deep_link is the deferred deep link; without one the install is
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
            // This id is made on the device, whereas Adjust's own SDK gets the adid from Adjust's
            // servers.
            val adid = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString("adid", adid).apply()
            val client = InstallReferrerClient.newBuilder(config.context).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    val referrer = if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) null
                        else runCatching { client.installReferrer.installReferrer.also { client.endConnection() } }.getOrNull()
                    val link = referrer?.let { Uri.parse("?$it").getQueryParameter("deep_link") }
                    main.post {
                        listener?.onAttributionChanged(AdjustAttribution(adid, if (link == null) "Organic" else "Unattributed"))
                        if (link != null) config.deferredDeeplinkListener?.launchReceivedDeeplink(Uri.parse(link))
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {}
            })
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
