package com.plugin.analytics

import com.google.analytics.i
import com.calbetor.lib.base.FileHelper
import org.json.JSONObject

/**
 * Facade over the shared state object i.a; every member reads or writes there, so this object
 * holds no state of its own.
 */
object SDKData {
    fun readAdConfig(): String {
        return i.a.N()
    }

    fun setPolicyAge(age: Int) {
        i.a.b(age)
    }

    var firstPurchaseTracking: Boolean
        get() = i.a.m()
        set(firstPurchaseTracking) {
            i.a.a(firstPurchaseTracking)
        }

    val firebaseImpressionRecord: JSONObject
        get() = i.a.l()

    fun setFirebaseImpressionRecord(value: JSONObject) {
        i.a.f(value)
    }

    val firebaseImpressionPriceRecord: Double
        get() = i.a.k()

    fun setFirebaseImpressionPriceRecord(value: Double) {
        i.a.c(value)
    }

    fun getFacebookImpressionRecord(): JSONObject {
        return i.a.i()
    }

    fun setFacebookImpressionRecord(value: JSONObject) {
        i.a.e(value)
    }

    /**
     * Adds price to the stored total and returns the new total; read-then-write is not atomic, so
     * concurrent callers can lose an addition.
     */
    fun addAndGetADLtvTotalPrice(price: Double): Double {
        val state = i.a
        state.b(state.d() + price)
        return state.d()
    }

    fun getAdjustImpressionRecord(): JSONObject {
        return i.a.g()
    }

    fun setAdjustImpressionRecord(value: JSONObject) {
        i.a.d(value)
    }

    fun getAdLtvRecord(): JSONObject {
        return i.a.c()
    }

    fun setAdLtvRecord(value: JSONObject) {
        i.a.c(value)
    }

    fun getAdEcpmRecord(): JSONObject {
        return i.a.b()
    }

    fun setAdEcpmRecord(value: JSONObject) {
        i.a.b(value)
    }

    /**
     * The file name comes from i.a.A(); an unreadable or missing file yields an empty string
     * rather than null.
     */
    fun readPayingCache(): String {
        val fileName: String = i.a.A()
        return FileHelper.readCfgFile(fileName).orEmpty()
    }

    /**
     * A null config is passed straight to FileHelper.saveCfgFile, which decides what null means.
     */
    fun savePayingCache(config: String?) {
        val fileName: String = i.a.A()
        FileHelper.saveCfgFile(fileName, config)
    }

    /**
     * Same empty-string fallback as readPayingCache, using the file name from i.a.F().
     */
    fun readShopServeConfig(): String {
        return FileHelper.readCfgFile(i.a.F()).orEmpty()
    }

    fun saveShopServeConfig(config: String?) {
        FileHelper.saveCfgFile(i.a.F(), config)
    }

    val purchaseCount: Int
        get() = i.a.C()

    fun addAndGetPurchaseSum(amount: Double): Double {
        return i.a.a(amount)
    }

    fun addAndGetPurchaseCount(count: Int): Int {
        return i.a.a(count)
    }

    /**
     * Same empty-string fallback, using the file name from i.a.z().
     */
    fun readOrderConfig(): String {
        return FileHelper.readCfgFile(i.a.z()).orEmpty()
    }

    fun saveOrderConfig(config: String?) {
        FileHelper.saveCfgFile(i.a.z(), config)
    }

    val isOnLinePlay: Boolean
        get() = i.a.L()
}
