/*
 * Holds the network name and SDK version that every PubMatic adapter reports.
 */
package com.anythink.network.pubmatic

object PubMaticManager {

    fun networkSDKVersion(): String {
        return "4.7.1"
    }

    fun networkName(): String {
        return "PubMatic_Custom"
    }

    fun logInfo(string: Any?){
    }
}
