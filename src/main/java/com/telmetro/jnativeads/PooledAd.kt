/*
 * Wraps one pooled NativeAd with its unit id, its elapsed-realtime load time, its current owner,
 * and its shown and impression flags.
 */
package com.telmetro.jnativeads

import android.os.SystemClock
import com.google.android.gms.ads.nativead.NativeAd

class PooledAd(
    val unitId: String,
    val nativeAd: NativeAd
) {
    internal val loadedAtMs: Long = SystemClock.elapsedRealtime()
    var owner: PooledAdOwner? = null
        internal set
    var isShown: Boolean = false
    var isImpression: Boolean = false
        internal set
}
