// Stands in for Google UMP consent (com.google.android.ump), which is not served here: consent is required
// where the device's country (the SIM's, else the locale's) is in the EEA; the status is kept in
// preferences; the form is an AlertDialog (consent / no consent). Results arrive on the main looper.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.Locale

private val EEA = "AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO".split(" ")

private fun onMain(r: () -> Unit) {
    Handler(Looper.getMainLooper()).post(r)
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentInformation internal constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("ump", Context.MODE_PRIVATE)

    val consentStatus: Int
        get() = prefs.getInt("status", ConsentStatus.UNKNOWN)

    val isConsentFormAvailable: Boolean
        get() {
            val sim = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simCountryIso
            // The country comes from the SIM, else the locale; the UMP SDK instead has its server
            // judge the user's location.
            return (if (sim.isNullOrEmpty()) Locale.getDefault().country else sim).uppercase() in EEA
        }

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener
    ) {
        if (consentStatus != ConsentStatus.OBTAINED) {
            prefs.edit().putInt("status", if (isConsentFormAvailable) ConsentStatus.REQUIRED else ConsentStatus.NOT_REQUIRED).apply()
        }
        // Always reports success and never calls the failure listener, unlike the SDK, which
        // reports request errors through it.
        onMain { success.onConsentInfoUpdateSuccess() }
    }

    fun reset() = prefs.edit().clear().apply()

    /**
     * Keeps only a yes or no under "consent"; the UMP SDK writes IAB TCF strings (IABTCF_ keys) to
     * the default shared preferences, which this stub never sets.
     */
    internal fun obtained(consent: Boolean) =
        prefs.edit().putInt("status", ConsentStatus.OBTAINED).putBoolean("consent", consent).apply()

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentForm internal constructor(private val info: ConsentInformation) {
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        val choose = { consent: Boolean ->
            info.obtained(consent)
            listener.onConsentFormDismissed(null)
        }
        AlertDialog.Builder(activity).setMessage("May this app use your data to personalise ads?").setCancelable(false)
            .setPositiveButton("Consent") { _, _ -> choose(true) }
            .setNegativeButton("Do not consent") { _, _ -> choose(false) }
            .show()
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    @JvmStatic
    fun loadConsentForm(context: Context, success: OnConsentFormLoadSuccessListener, failure: OnConsentFormLoadFailureListener) {
        val info = getConsentInformation(context)
        onMain {
            if (info.isConsentFormAvailable) success.onConsentFormLoadSuccess(ConsentForm(info))
            else failure.onConsentFormLoadFailure(FormError(3, "No available form."))
        }
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}
