/*
 * Callbacks that AdController.loadForm passes to ConsentManager for consent-form loading and
 * closing.
 */
package com.plugin.sdk

interface OnCMPListener {
    fun onFormClose()

    fun onLoadFailed(code: Int, message: String?)

    fun onLoadSuccess()
}
