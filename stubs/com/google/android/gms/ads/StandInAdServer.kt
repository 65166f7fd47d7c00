// Stand-in for the ad network behind the Google Mobile Ads SDK. The host or a test queues ads for
// an ad unit id, each with its paid value and an optional delay; each load answers on the main
// looper with the next queued ad for its id, else with the error "No fill".
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

object StandInAdServer {
    private class Queued(val ad: NativeAd, val value: AdValue, val delayMs: Long)

    private val queues = HashMap<String, ArrayDeque<Queued>>()

    fun queue(unitId: String, ad: NativeAd, value: AdValue, delayMs: Long = 0L) {
        queues.getOrPut(unitId) { ArrayDeque() }.addLast(Queued(ad, value, delayMs))
    }

    internal fun answer(unitId: String, onLoaded: NativeAd.OnNativeAdLoadedListener?, listener: AdListener?) {
        val handler = Handler(Looper.getMainLooper())
        val next = queues[unitId]?.removeFirstOrNull()
        if (next == null) {
            handler.post { listener?.onAdFailedToLoad(LoadAdError(3, "No fill")) }
            return
        }
        handler.postDelayed({
            next.ad.deliver(listener, next.value)
            onLoaded?.onNativeAdLoaded(next.ad)
        }, next.delayMs)
    }
}
