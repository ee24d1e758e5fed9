package com.google.analytics

// Runs after a remote config is applied.
object ConfigLoader {
    // Day counters again, with the loaded calculateDateCd; no report is sent.
    fun refresh() = ThinkingTracker.refreshDayStats(false)

    /**
     * Persists the start data after the config is applied.
     */
    fun save() = AnalyticsState.saveStartData()
}
