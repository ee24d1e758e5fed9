package com.google.analytics

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.calbetor.lib.base.appContext
import com.plugin.analytics.FirebaseHelper

// The plugin's own start, before Application.onCreate: context, saved state, Firebase, and the
// activity callbacks whose first activity runs the deferred start (LifecycleRegistrar).
class AnalyticsInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // ContentProvider.onCreate runs before Application.onCreate, so this setup comes first.
        val app = context!!.applicationContext as Application
        // Set before the other steps so they can reach appContext.
        appContext = app
        AnalyticsState.loadState(app)
        FirebaseHelper.initFirebase(app)
        ActivityTracker.init(app)
        // true reports that the provider loaded. It serves no data, as the stubs below show.
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
