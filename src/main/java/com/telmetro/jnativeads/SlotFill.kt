/*
 * Fills one ad slot by loading tiers in order through TieredAdPool and stopping at the first ad it
 * gets. When a tier fails or exceeds tierTimeoutMs, the next tier starts while the older request
 * keeps running. onSettled fires at most once: true when an ad is loaded or already pooled, false
 * with the last error once all tiers are tried and no request is pending. If a later tier is
 * already pooled, it reports true at once and then tries only the better tiers. cancel silences
 * all later callbacks.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions

class SlotFill(
    private val activity: Activity,
    private val slot: Int,
    private val tiers: List<AdTier>,
    private val options: NativeAdOptions,
    private val tierTimeoutMs: Long,
    private val onSettled: (Boolean, LoadAdError?) -> Unit
) {
    companion object {
        private const val TAG = OverlayConfig.TAG
    }

    private val handler = Handler(Looper.getMainLooper())
    private var nextTier = 0
    // Chỉ thử các tier đứng trước tier đang có quảng cáo trong pool
    private var endTier = 0
    /**
     * Counts requests still in flight, so the slot is reported empty only after the last one
     * answers.
     */
    private var pending = 0
    private var stopped = false
    private var settled = false
    private var lastError: LoadAdError? = null
    private var timeoutRunnable: Runnable? = null

    fun start() {
        val heldTier = TieredAdPool.bestReadyTier(tiers)
        if (heldTier == 0) {
            Log.d(TAG, "slot$slot/${tiers[0].name} already pooled, nothing to load")
            stopped = true
            settle(true, null)
            return
        }
        // Đã có quảng cáo ở tier thấp hơn: báo có ngay, rồi thử nâng lên tier tốt hơn
        endTier = if (heldTier > 0) heldTier else tiers.size
        if (heldTier > 0) {
            Log.d(TAG, "slot$slot holds ${tiers[heldTier].name}, trying to upgrade")
            settle(true, null)
        }
        launchNextTier()
    }

    fun cancel() {
        stopped = true
        settled = true
        cancelTimeout()
    }

    private fun launchNextTier() {
        cancelTimeout()
        if (stopped) return

        if (nextTier >= endTier) {
            if (pending == 0) finishExhausted()
            return
        }

        val index = nextTier++
        val tier = tiers[index]
        // Another caller may already have filled this unit, which counts as success with no new
        // request.
        if (TieredAdPool.hasAd(tier.unitId)) {
            stopped = true
            settle(true, null)
            return
        }

        pending++
        var advanced = false
        Log.d(TAG, "slot$slot/${tier.name} loading")

        TieredAdPool.request(activity, tier.unitId, options) { error ->
            pending--
            if (stopped) return@request

            if (error == null) {
                Log.d(TAG, "slot$slot/${tier.name} loaded")
                stopped = true
                cancelTimeout()
                settle(true, null)
            } else {
                Log.w(TAG, "slot$slot/${tier.name} failed: ${error.message}")
                lastError = error
                if (!advanced) {
                    advanced = true
                    launchNextTier()
                } else if (nextTier >= endTier && pending == 0) {
                    finishExhausted()
                }
            }
        }

        // Tier chậm quá hạn thì bắt đầu tier kế tiếp, request cũ vẫn chạy tiếp
        val timeout = Runnable {
            if (!stopped && !advanced) {
                Log.d(TAG, "slot$slot/${tier.name} timed out, starting next tier")
                advanced = true
                launchNextTier()
            }
        }
        // Only the newest tier's timeout is tracked; launchNextTier cancels it before starting
        // another tier.
        timeoutRunnable = timeout
        handler.postDelayed(timeout, tierTimeoutMs)
    }

    private fun finishExhausted() {
        stopped = true
        settle(false, lastError)
    }

    private fun settle(hasAd: Boolean, error: LoadAdError?) {
        if (settled) return
        settled = true
        onSettled(hasAd, error)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let(handler::removeCallbacks)
        timeoutRunnable = null
    }
}
