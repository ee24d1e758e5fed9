package com.google.analytics

import android.app.Application
import com.adjust.sdk.AdjustConfig
import com.calbetor.lib.base.SentryManger
import com.calbetor.lib.base.kotlin.AppUtil

// The deferred start, at the first activity: ThinkingData, Adjust, Sentry, the install referrer
// and the recents-key flush.
object LifecycleRegistrar {
    fun register(app: Application) {
        ThinkingTracker.init(AppUtil.getMetaString("td_app_id"), AppUtil.getMetaString("td_server_url"), false)
        AdIdProvider.adjustInstance().initSdk(AdjustConfig(app, AppUtil.getMetaString("adjust_token"), AdjustConfig.ENVIRONMENT_PRODUCTION))
        SentryManger.initSentry(app)
        ReferrerTracker.fetchInstallReferrer(app)
        RecentAppsReceiver.register(app)
    }
}
