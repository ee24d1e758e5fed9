/*
 * Holds ad setup options that start empty, false or null and can be assigned only through the
 * nested SDKConfigBuilder, which calls private companion setters on the single config it owns.
 * build returns that same instance rather than a new one, so builder calls made after build still
 * change the returned config.
 */
package com.plugin.sdk

class SDKConfig {
    private var facebookId: String = ""
    var admobId: String = ""
        private set
    var testDevice: Boolean = false
        private set
    var fixBannerWidth: Boolean = false
        private set
    var adaptiveBanner: Boolean = false
        private set
    var testServer: Boolean = false
        private set
    var closeBanner: Boolean = false
        private set
    /**
     * setTags appends, so repeated calls accumulate entries and keep duplicates.
     */
    val tags: MutableList<String?> = ArrayList<String?>()
    var rewardedAdListener: RewardedVideoListener? = null
        private set

    class SDKConfigBuilder {
        private val config = SDKConfig()

        /**
         * Sets both ids and turns testDevice on together; the builder has no call that turns it
         * back off.
         */
        fun setTestDevice(facebookId: String, admobId: String): SDKConfigBuilder {
            setFacebookId(config, facebookId)
            setAdmobId(config, admobId)
            setTestDevice(config)
            return this
        }

        fun fixBannerWidth(): SDKConfigBuilder {
            setFixBannerWidth(config, true)
            return this
        }

        fun useAdaptiveBanner(): SDKConfigBuilder {
            setAdaptiveBanner(config, true)
            return this
        }

        fun useTestServer(): SDKConfigBuilder {
            setTestServer(config, true)
            return this
        }

        fun setCloseBanner(): SDKConfigBuilder {
            setCloseBanner(config, true)
            return this
        }

        /**
         * Null or empty input is ignored. Null and empty entries are dropped and the rest are
         * lowercased, so ["Foo", null, "", "bar"] appends "foo" and "bar". The !! cannot throw,
         * because nulls were filtered out first.
         */
        fun setTags(tag: ArrayList<String?>?): SDKConfigBuilder {
            if (tag != null && !tag.isEmpty()) {
                val filteredList = tag.filter { !it.isNullOrEmpty() }
                this.config.tags.addAll(filteredList.map { it!!.lowercase() })
            }
            return this
        }

        fun setRewardedAdListener(listener: RewardedVideoListener?): SDKConfigBuilder {
            setRewardedAdListener(config, listener)
            return this
        }

        fun build(): SDKConfig {
            return this.config
        }
    }

    /**
     * The private setters live here so the nested builder can assign properties whose setters are
     * private.
     */
    companion object {
        private fun setTestDevice(config: SDKConfig) {
            config.testDevice = true
        }

        private fun setFacebookId(config: SDKConfig, facebookId: String) {
            config.facebookId = facebookId
        }

        private fun setAdmobId(config: SDKConfig, admobId: String) {
            config.admobId = admobId
        }

        private fun setFixBannerWidth(config: SDKConfig, fixBannerWidth: Boolean) {
            config.fixBannerWidth = fixBannerWidth
        }

        private fun setAdaptiveBanner(config: SDKConfig, adaptiveBanner: Boolean) {
            config.adaptiveBanner = adaptiveBanner
        }

        private fun setRewardedAdListener(config: SDKConfig, rewardedAdListener: RewardedVideoListener?) {
            config.rewardedAdListener = rewardedAdListener
        }

        private fun setTestServer(config: SDKConfig, testServer: Boolean) {
            config.testServer = testServer
        }

        private fun setCloseBanner(config: SDKConfig, closeBanner: Boolean) {
            config.closeBanner = closeBanner
        }
    }
}
