/*
 * Gives callers one place to read and update analytics bookkeeping: an ad config string,
 * per-network impression price records, the ad LTV and eCPM records, purchase totals and three
 * cached config files. Each member forwards straight to AnalyticsState, or, for the files, to
 * FileHelper with a path taken from AnalyticsState. Most records come as a getter and setter pair
 * over one AnalyticsState field.
 */
package com.plugin.analytics

import com.google.analytics.AnalyticsState
import com.calbetor.lib.base.FileHelper
import org.json.JSONObject

/**
 * Facade over the shared state object AnalyticsState; every member reads or writes there, so
 * this object holds no state of its own.
 */
object SDKData {
    fun readAdConfig(): String {
        return AnalyticsState.readAdData()
    }

    fun setPolicyAge(age: Int) {
        AnalyticsState.policyAge = age
    }

    var firstPurchaseTracking: Boolean
        get() = AnalyticsState.firstPurchaseTracking
        set(firstPurchaseTracking) {
            AnalyticsState.firstPurchaseTracking = firstPurchaseTracking
        }

    /**
     * Backed by AnalyticsState.adTotalPrices, the same field that setFirebaseImpressionRecord
     * replaces.
     */
    val firebaseImpressionRecord: JSONObject
        get() = AnalyticsState.adTotalPrices

    fun setFirebaseImpressionRecord(value: JSONObject) {
        AnalyticsState.adTotalPrices = value
    }

    val firebaseImpressionPriceRecord: Double
        get() = AnalyticsState.firebaseAdImpressTotal

    fun setFirebaseImpressionPriceRecord(value: Double) {
        AnalyticsState.firebaseAdImpressTotal = value
    }

    fun getFacebookImpressionRecord(): JSONObject {
        return AnalyticsState.facebookTotalPrices
    }

    fun setFacebookImpressionRecord(value: JSONObject) {
        AnalyticsState.facebookTotalPrices = value
    }

    /**
     * Adds price to AnalyticsState.adLtvPrice, stores the sum and returns it: a stored 1.5 plus
     * 0.25 becomes 1.75, which is returned. Nothing checks the sign, so a negative price lowers
     * the total.
     */
    fun addAndGetADLtvTotalPrice(price: Double): Double {
        AnalyticsState.adLtvPrice = AnalyticsState.adLtvPrice + price
        return AnalyticsState.adLtvPrice
    }

    /**
     * Backed by AnalyticsState.appsflyerTotalPrices despite the Adjust name;
     * setAdjustImpressionRecord writes the same field.
     */
    fun getAdjustImpressionRecord(): JSONObject {
        return AnalyticsState.appsflyerTotalPrices
    }

    fun setAdjustImpressionRecord(value: JSONObject) {
        AnalyticsState.appsflyerTotalPrices = value
    }

    fun getAdLtvRecord(): JSONObject {
        return AnalyticsState.logLtvData
    }

    fun setAdLtvRecord(value: JSONObject) {
        AnalyticsState.logLtvData = value
    }

    fun getAdEcpmRecord(): JSONObject {
        return AnalyticsState.ecpmEventData
    }

    fun setAdEcpmRecord(value: JSONObject) {
        AnalyticsState.ecpmEventData = value
    }

    /**
     * The file name comes from AnalyticsState.payingCachePath; an unreadable or missing file
     * yields an empty string rather than null.
     */
    fun readPayingCache(): String {
        return FileHelper.readCfgFile(AnalyticsState.payingCachePath).orEmpty()
    }

    /**
     * Writes to the same payingCachePath file that readPayingCache reads, and passes the nullable
     * config through unchanged.
     */
    fun savePayingCache(config: String?) {
        FileHelper.saveCfgFile(AnalyticsState.payingCachePath, config)
    }

    /**
     * Same empty-string fallback as readPayingCache, using the file name from
     * AnalyticsState.localDataPath.
     */
    fun readShopServeConfig(): String {
        return FileHelper.readCfgFile(AnalyticsState.localDataPath).orEmpty()
    }

    fun saveShopServeConfig(config: String?) {
        FileHelper.saveCfgFile(AnalyticsState.localDataPath, config)
    }

    val purchaseCount: Int
        get() = AnalyticsState.purchaseCount

    /**
     * Both the addition and the returned total come from AnalyticsState.addPurchaseSum;
     * addAndGetPurchaseCount does the same through addPurchaseCount.
     */
    fun addAndGetPurchaseSum(amount: Double): Double {
        return AnalyticsState.addPurchaseSum(amount)
    }

    fun addAndGetPurchaseCount(count: Int): Int {
        return AnalyticsState.addPurchaseCount(count)
    }

    /**
     * Same empty-string fallback, using the file name from AnalyticsState.pingDataPath.
     */
    fun readOrderConfig(): String {
        return FileHelper.readCfgFile(AnalyticsState.pingDataPath).orEmpty()
    }

    fun saveOrderConfig(config: String?) {
        FileHelper.saveCfgFile(AnalyticsState.pingDataPath, config)
    }

    /**
     * A read-only view of AnalyticsState.online; nothing here sets it.
     */
    val isOnLinePlay: Boolean
        get() = AnalyticsState.online
}
