package com.google.analytics

import android.app.Application
import com.adjust.sdk.AdjustConfig
import com.calbetor.lib.base.SentryManger
import com.calbetor.lib.base.kotlin.AppUtil

// The deferred start, at the first activity: ThinkingData, Adjust, Sentry, the install referrer
// and the recents-key flush.
object LifecycleRegistrar {
    fun register(app: Application) {
        // ThinkingTracker starts before Adjust and the rest.
        ThinkingTracker.init(AppUtil.getMetaString("td_app_id"), AppUtil.getMetaString("td_server_url"), false)
        val adjustConfig = AdjustConfig(app, AppUtil.getMetaString("adjust_token"), AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Adjust's deferred deep link is kept for InstallLink, which hands it to the game; Adjust
        // does not open it.
        adjustConfig.setOnDeferredDeeplinkResponseListener { AnalyticsState.referrerCache = it.toString(); false }
        AdIdProvider.adjustInstance().initSdk(adjustConfig)
        SentryManger.initSentry(app)
        ReferrerTracker.fetchInstallReferrer(app)
        // Registered last, after the trackers it may report to.
        RecentAppsReceiver.register(app)
    }
}
