/*
 * Collects install attribution from AnalyticsState and passes it to four listeners registered in
 * init: the Facebook deep link, the Adjust value, the parsed install referrer and the Google
 * deferred deep link. init must run first, because it stores the listeners and the appKey that the
 * other paths read. Calls made before it reach no listener. The referrer is URL-decoded, split
 * into key=value pairs and normalized into JSON holding a network, an optional click id, a
 * campaign and, for utm_content, a Facebook payload decrypted with AES-GCM using appKey. Deep
 * links that arrive later come in through a SharedPreferences change listener.
 */
package com.plugin.analytics

import android.content.Context
import android.content.SharedPreferences

import com.google.analytics.AnalyticsState
import com.calbetor.lib.base.OnCallBackListener

import java.net.URLDecoder

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import org.json.JSONObject

/**
 * 聚合 deeplink、referrer、facebook 等渠道数据。
 */
object InstallLink {
    /**
     * init overwrites these fields on every call, and they are held until the process ends.
     */
    private var fbDeepLinkListener: OnCallBackListener? = null
    private var googleDeepLinkListener: OnCallBackListener? = null
    private var adjustDeepLinkListener: OnCallBackListener? = null
    private var referrerListener: OnCallBackListener? = null
    private var appKey: String? = null
    private var deferredPrefs: SharedPreferences? = null

    /**
     * The listener reacts only to the "deeplink" key. Because it is a field of this object, it
     * stays strongly referenced, which matters since SharedPreferences holds listeners weakly.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if ("deeplink" == key) {
            val url = prefs.getString(key, null)
            googleDeepLinkListener?.onCallBack(url)
        }
    }

    @JvmStatic
    fun init(
        context: Context,
        key: String,
        referrerListener: OnCallBackListener,
        fbDeepLinkListener: OnCallBackListener,
        googleDeepLinkListener: OnCallBackListener,
        adjustDeepLinkListener: OnCallBackListener
    ) {
        this.fbDeepLinkListener = fbDeepLinkListener
        this.googleDeepLinkListener = googleDeepLinkListener
        this.adjustDeepLinkListener = adjustDeepLinkListener
        this.referrerListener = referrerListener
        this.appKey = key

        // These three values are read once, at init, and later changes to AnalyticsState are not
        // seen here.
        val deepLinkUrl = AnalyticsState.deepLinkUrl
        val referrerInfo = AnalyticsState.referrerCache
        val referrer = AnalyticsState.installReference

        // 如果深度链接为空，尝试通过 FB 相关接口获取
        if (deepLinkUrl.isEmpty()) {
            // An empty stored link asks Facebook for a deferred one. Otherwise, the stored link
            // goes straight to the Facebook listener.
            fetchDeferredDeepLink(context)
        } else {
            fbDeepLinkListener.onCallBack(deepLinkUrl)
        }

        // adjust 获取到的深度链接，手动触发回调
        notifyAdjustDeepLink(referrerInfo)

        // 安装渠道
        if (!referrer.isNullOrEmpty()) {
            // reportInstallReferrer reads installReference again by itself.
            reportInstallReferrer()
        }

        // 监听延迟深度链接
        deferredPrefs = context.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
        // The listener is registered last, so a deeplink written earlier during init is not
        // reported through it.
        deferredPrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Each pair of hex characters becomes one byte, high nibble first: "0aff" gives 0x0A, 0xFF. An
     * odd length makes the last pair read past the end and throw.
     */
    fun hexToBytes(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    fun fetchDeferredDeepLink(context: Context) {
        // context is not used here. The result comes through notifyFbDeepLink, possibly after init
        // has returned.
        AnalyticsControl.requestDeepLink(::notifyFbDeepLink)
    }

    /**
     * FB 深度链接回调出口，供 [fetchDeferredDeepLink] 投递结果。
     */
    private fun notifyFbDeepLink(deeplinkUrl: String?) {
        fbDeepLinkListener?.onCallBack(deeplinkUrl)
    }

    /**
     * Adjust 深度链接的统一回调：
     *  - [AnalyticsState.referrerCache] 返回非空内容时触发一次。
     */
    fun notifyAdjustDeepLink(referrer: String?) {
        if (!referrer.isNullOrEmpty()) {
            adjustDeepLinkListener?.onCallBack(referrer)
        }
    }

    fun reportInstallReferrer() {
        val referrer = AnalyticsState.installReference
        // When the referrer is empty, installReferrer stays {}, and "{}" is still sent to the
        // listener.
        val installReferrer = JSONObject()
        if (!referrer.isNullOrEmpty()) {
            try {
                val referrerJson = JSONObject()


                // URL 解码
                val decodedReferrer = URLDecoder.decode(referrer, "UTF-8")

                installReferrer.put("originalReferrer", decodedReferrer)
                installReferrer.put("referrer", referrerJson)

                val paramPairs = decodedReferrer.split(Regex("&")).dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                // 默认渠道
                referrerJson.put("network", "organic")

                for (paramPair in paramPairs) {
                    // A pair with no "=" or an empty value is skipped. "a=b=c" keeps only "b" as
                    // the value.
                    val keyValue = paramPair.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (keyValue.size >= 2) {
                        // A malformed parameter stops only its own parsing; the ones after it are
                        // still read.
                        runCatching { putReferrerParam(referrerJson, keyValue[0], keyValue[1]) }
                            .onFailure { it.printStackTrace() }
                    }
                }
            } catch (e: Exception) {
                // If decoding fails, nothing has been put yet, so the listener still receives
                // "{}".
                e.printStackTrace()
            }
        }

        // 回调侧统一拿到标准化 JSON。
        referrerListener?.onCallBack(installReferrer.toString())
    }

    fun putReferrerParam(
        referrerJson: JSONObject,
        key: String,
        value: String
    ) {
        // Keys not listed here are ignored.
        when (key) {
            "adjust_external_click_id" -> {
                // The value is split on "_" into network and click id. For example, "fb_123" gives
                // network "fb" and click_id "123". A value without "_" throws, which is caught in
                // reportInstallReferrer for this parameter alone.
                val keyValue = value.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()
                referrerJson.put("network", keyValue[0])
                referrerJson.put("click_id", keyValue[1])
            }
            // 如果 utm_source 中包含 facebook，则网络为 facebook
            "utm_source" -> {
                // facebook is checked before google, so a source containing both maps to facebook.
                if (value.contains("facebook")) {
                    referrerJson.put("network", "facebook")
                } else if (value.contains("google")) {
                    // 如果 utm_source 中包含 google，则网络为 organic
                    referrerJson.put("network", "organic")
                } else {
                    referrerJson.put("network", value)
                }
            }
            "utm_content" -> {
                val key = appKey
                // Without an appKey the content is ignored. The return leaves only this call, and
                // other parameters are still read.
                if (key.isNullOrEmpty()) return
                // The value must be JSON with hex strings at source.data and source.nonce.
                // Anything else throws, and reportInstallReferrer catches it for this parameter
                // alone.
                val fbRef = JSONObject(value)
                val source = fbRef.getJSONObject("source")
                val data = source.getString("data")
                val nonce = source.getString("nonce")

                // A failed decryption passes null, which JSONObject.put treats as removing
                // fb_referrer.
                referrerJson.put("fb_referrer", decryptFbReferrer(data, key, nonce))
            }
            "utm_campaign" -> {
                // 获取 Campaign 名称
                referrerJson.put("campaign", value)
            }

            // gclid 参数：渠道记为 google，值作为 click_id
            "gclid" -> {
                referrerJson.put("network", "google")
                referrerJson.put("click_id", value)
            }
        }
    }

    /**
     * The hex key must decode to 16, 24 or 32 bytes for AES. The 128-bit tag is read from the end
     * of data, as JCE GCM expects. Any error, including a tag mismatch, returns null.
     */
    fun decryptFbReferrer(data: String, key: String, nonce: String): JSONObject? {
        try {
            // 将十六进制字符串转换为字节数组
            val encryptedData = hexToBytes(data)
            val keyBytes = hexToBytes(key)
            val nonceBytes = hexToBytes(nonce)

            // 创建 Cipher 实例
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            // 创建 SecretKeySpec
            val secretKeySpec = SecretKeySpec(keyBytes, "AES")

            // 创建 GCMParameterSpec
            val gcmParameterSpec = GCMParameterSpec(128, nonceBytes) // 128 是 tag 的比特长度

            // 初始化 Cipher 为解密模式
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)

            // 执行解密
            val decryptedBytes = cipher.doFinal(encryptedData)

            // 将解密后的字节数组转换为字符串
            val decryptedString = String(decryptedBytes, Charsets.UTF_8)

            // 解析 JSON 字符串
            return JSONObject(decryptedString)
        } catch (e: Exception) {
            // 记录错误
            e.printStackTrace()
            return null
        }
    }
}
