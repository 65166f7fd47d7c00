/*
 * Contract for an ad view: the overlay calls render, binds getAdView to the ad, calls show, and
 * calls destroy when removing it.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** A layout that renders a native ad in the overlay. */
interface ILayout {
    fun render(nativeAd: NativeAd)
    fun getAdView(): NativeAdView
    fun destroy()
    fun show()
    fun hide()
}
