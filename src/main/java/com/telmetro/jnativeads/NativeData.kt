/*
 * Holds one NativeAd and its flags; onLoaded stores a new ad and resets both flags, and
 * forceDestroy destroys the ad so isReady becomes false.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAd

class NativeData {
    var nativeAd: NativeAd? = null
        private set
    var isShown: Boolean = false
    var isImpression: Boolean = false

    val isReady: Boolean
        get() = nativeAd != null

    fun onLoaded(ad: NativeAd) {
        nativeAd = ad
        isShown = false
        isImpression = false
    }

    fun forceDestroy() {
        nativeAd?.destroy()
        nativeAd = null
    }
}
