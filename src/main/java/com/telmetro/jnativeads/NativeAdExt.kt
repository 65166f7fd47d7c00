package com.telmetro.jnativeads

import com.google.android.gms.ads.nativead.NativeAd

import java.util.Locale

/** True when this creative resolved via the Meta / Audience Network bidder. */
fun NativeAd.isFan(): Boolean {
    // With no adapter name the ad is not Fan. The match ignores case.
    val adapter = responseInfo?.mediationAdapterClassName?.lowercase(Locale.ROOT) ?: return false
    return "meta" in adapter || "facebook" in adapter
}
