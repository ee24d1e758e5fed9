package com.google.analytics

import android.os.Bundle
import com.calbetor.lib.base.OnCallBackListener
import com.calbetor.lib.base.appContext
import com.calbetor.lib.base.kotlin.AppUtil
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import java.math.BigDecimal
import java.util.Currency

// Facebook app events and the deferred deep link; the SDK starts on first use.
object FacebookEvents {
    private val logger: AppEventsLogger

    init {
        // Graph requests go to "https://graph." + the fb_domain meta-data.
        FacebookSdk.setFacebookDomain(AppUtil.getMetaString("fb_domain"))
        FacebookSdk.sdkInitialize(appContext)
        // The logger needs the started SDK, so it comes last. This block runs on first use of the
        // object.
        logger = AppEventsLogger.newLogger(appContext)
    }

    fun setUserId(id: String) = AppEventsLogger.setUserID(id)

    fun sendEvent(name: String?, params: Bundle?) = logger.logEvent(name, params)

    fun sendEventWithValue(name: String, value: Double, params: Bundle?) = logger.logEvent(name, value, params)

    // The hint goes as the purchase's description.
    fun sendPurchase(value: Double, currency: String?, hint: String?) = logger.logPurchase(
        BigDecimal.valueOf(value), currency?.let(Currency::getInstance),
        Bundle().apply { hint?.let { putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, it) } })

    // The install's deferred deep link, kept in deepLinkUrl; null when there is none.
    fun fetchDeepLink(listener: OnCallBackListener?) = AppLinkData.fetchDeferredAppLinkData(appContext) { data ->
        val url = data?.targetUri?.toString()
        // A missing link leaves any kept deepLinkUrl as it was.
        if (url != null) AnalyticsState.deepLinkUrl = url
        listener?.onCallBack(url)
    }
}
