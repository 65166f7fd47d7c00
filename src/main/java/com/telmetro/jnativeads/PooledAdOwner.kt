/*
 * Receives paid, click and impression callbacks for a PooledAd it currently owns.
 */
package com.telmetro.jnativeads

import com.google.android.gms.ads.AdValue

interface PooledAdOwner {
    fun onPooledAdPaid(ad: PooledAd, adValue: AdValue)
    fun onPooledAdClicked(ad: PooledAd)
    fun onPooledAdImpression(ad: PooledAd)
}
