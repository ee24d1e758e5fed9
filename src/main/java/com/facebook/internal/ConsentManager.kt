package com.facebook.internal

import com.calbetor.lib.base.appContext
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.plugin.sdk.AdController
import com.plugin.sdk.OnCMPListener

/**
 * Consent through UMP: the status is updated at init, and the form loaded where there is one; a
 * loaded form is shown once, and the listener of loadForm hears when it closes.
 */
object ConsentManager {
    private var form: ConsentForm? = null
    private var listener: OnCMPListener? = null

    /**
     * Fetched each time; UMP keeps one instance per app.
     */
    private fun info() = UserMessagingPlatform.getConsentInformation(appContext)

    fun update() {
        // Without an activity the consent status is not refreshed.
        val act = AdController.getActivity() ?: return
        info().requestConsentInfoUpdate(act, ConsentRequestParameters.Builder().build(), {
            // A form loaded here has no listener, so nobody hears of its load; its close still
            // goes to the last loadForm listener.
            if (info().isConsentFormAvailable) load(null)
        }, {})
    }

    fun loadForm(listener: OnCMPListener) {
        // Kept past this load so showForm can report the close.
        this.listener = listener
        load(listener)
    }

    private fun load(listener: OnCMPListener?) {
        UserMessagingPlatform.loadConsentForm(appContext, {
            // A new load replaces any form not yet shown.
            form = it
            listener?.onLoadSuccess()
        }, { listener?.onLoadFailed(it.errorCode, it.message) })
    }

    fun status(): Int {
        return info().consentStatus
    }

    fun isFormRequired(): Boolean {
        // Needs both a REQUIRED status and a form UMP can serve.
        return status() == ConsentInformation.ConsentStatus.REQUIRED && info().isConsentFormAvailable
    }

    fun showForm() {
        val act = AdController.getActivity() ?: return
        // With no loaded form nothing shows and no close is reported.
        form?.show(act) { listener?.onFormClose() }
        // A form can be shown once; it must be loaded again before the next show.
        form = null
    }

    fun reset() {
        info().reset()
        // Drops the loaded form along with the stored consent.
        form = null
    }
}
