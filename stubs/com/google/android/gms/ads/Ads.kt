// Stand-in for the Google Mobile Ads SDK's loader and its values: only the members that this
// library calls. Ads come from StandInAdServer, not from the network.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class ResponseInfo(val mediationAdapterClassName: String?)

class AdLoader private constructor(
    private val unitId: String,
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener?,
) {
    /**
     * Ignores the request: the SDK fetches over the network, while this answers from
     * StandInAdServer.
     */
    fun loadAd(request: AdRequest) = StandInAdServer.answer(unitId, onLoaded, listener)

    class Builder(context: Context, private val unitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        // The options are ignored, unlike in the SDK.
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(unitId, onLoaded, listener)
    }
}
