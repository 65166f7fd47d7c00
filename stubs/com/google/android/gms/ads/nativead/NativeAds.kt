// Stand-in for the Google Mobile Ads SDK's native ad classes: only the members that this library
// calls. After setNativeAd, a tap on a registered asset view reports a click to the loader's
// AdListener; once the view is shown the ad reports its impression, then its paid event.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * Built directly with its assets here, whereas in the SDK NativeAd is abstract and only a loader
 * creates one.
 */
class NativeAd(
    val headline: String?,
    val body: String? = null,
    val advertiser: String? = null,
    val callToAction: String? = null,
    val icon: Image? = null,
    val mediaContent: MediaContent? = null,
    val responseInfo: ResponseInfo? = null,
) {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    class Image(val drawable: Drawable?)

    private var listener: AdListener? = null
    private var value: AdValue? = null
    private var paidListener: OnPaidEventListener? = null
    private var impressed = false
    var isDestroyed = false
        private set

    internal fun deliver(listener: AdListener?, value: AdValue) {
        this.listener = listener
        this.value = value
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    internal fun reportClick() {
        listener?.onAdClicked()
    }

    internal fun reportImpression() {
        if (impressed || isDestroyed) return
        impressed = true
        listener?.onAdImpression()
        value?.let { paidListener?.onPaidEvent(it) }
    }

    fun destroy() {
        isDestroyed = true
    }
}

class MediaContent(val mainImage: Drawable?)

/**
 * This Builder has no setters, while the SDK's sets options such as AdChoices placement.
 */
class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setMediaContent(mediaContent: MediaContent?) {
        background = mediaContent?.mainImage
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var advertiserView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    private var nativeAd: NativeAd? = null
    private var assets = emptyList<View>()
    private val impressionCheck = ViewTreeObserver.OnGlobalLayoutListener {
        if (isShown) nativeAd?.reportImpression()
    }

    fun setNativeAd(ad: NativeAd) {
        destroy()
        nativeAd = ad
        assets = listOfNotNull(headlineView, bodyView, advertiserView, callToActionView, iconView, mediaView)
        assets.forEach { it.setOnClickListener { ad.reportClick() } }
        viewTreeObserver.addOnGlobalLayoutListener(impressionCheck)
        requestLayout()
    }

    fun destroy() {
        assets.forEach { it.setOnClickListener(null) }
        assets = emptyList()
        nativeAd = null
        viewTreeObserver.removeOnGlobalLayoutListener(impressionCheck)
    }
}
