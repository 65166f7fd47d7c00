package com.telmetro.jnativeads

object OverlayConfig {
    const val TAG = "UnityNativeOverlay"

    // Thời gian chờ tối thiểu của quảng cáo trên màn hình
    const val MIN_AD_VIEW_TIME_MS = 1000L

    /**
     * Everything here is in milliseconds except this value.
     */
    const val MAX_REFRESH_SECONDS = 30L

    const val MULTI_AD_CLICK_AUTO_CLOSE_DELAY_MS = 750L
    const val MULTI_AD_CLICK_ADVANCE_FALLBACK_MS = 250L

    const val CLICK_RELOAD_DELAY_MS = 250L

    /**
     * After a failed load, wait 30 s before retrying.
     */
    const val RETRY_AFTER_FAIL_DELAY_MS = 30_000L

    const val LAYOUT_BY_ADAPTER_ENABLED = false

    const val AUTO_REFRESH_ENABLED = false
}
