/*
 * Shares loaded native ads across callers, keyed by ad unit. request runs at most one load per
 * unit and tells every waiting caller the result. take hands out the front ad of the best tier
 * that still holds one. release returns a shown ad with no impression to the front and destroys
 * any other. Each ad's listeners send paid, click and impression events to its current owner.
 * Impressed or expired ads are dropped on hasAd and by a delayed check, and the state is a plain
 * HashMap with no locking.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions

// Kho quảng cáo native dùng chung, theo từng ad unit
object TieredAdPool {
    private val tag = OverlayConfig.TAG
    private val handler = Handler(Looper.getMainLooper())

    // Quảng cáo chưa hiện quá 55 phút kể từ lúc load thì bị loại
    private const val MAX_UNSHOWN_AGE_MS = 55 * 60 * 1000L

    private class Entry {
        val ready = ArrayDeque<PooledAd>()
        /**
         * Stops a second load for the same unit while one is running.
         */
        var isLoading: Boolean = false
        val waiters: MutableList<(LoadAdError?) -> Unit> = mutableListOf()
    }

    private val entries = HashMap<String, Entry>()

    /**
     * Creates entries on demand; hasAd reads the map directly, so a query never adds one.
     */
    private fun entry(unitId: String): Entry = entries.getOrPut(unitId) { Entry() }

    fun hasAd(unitId: String): Boolean {
        val e = entries[unitId] ?: return false
        dropUnusable(e)
        return e.ready.isNotEmpty()
    }

    // Chỉ số tier đầu tiên còn quảng cáo trong pool, -1 nếu không có
    fun bestReadyTier(tiers: List<AdTier>): Int {
        // The return inside the inline lambda leaves bestReadyTier itself; with tiers A, B, C and
        // only C stocked, the result is 2.
        tiers.forEachIndexed { i, tier -> if (hasAd(tier.unitId)) return i }
        return -1
    }

    fun take(tiers: List<AdTier>, owner: PooledAdOwner): PooledAd? {
        val index = bestReadyTier(tiers)
        if (index < 0) return null
        // removeFirst cannot find the queue empty here, because bestReadyTier has just pruned it
        // and seen an ad.
        val ad = entry(tiers[index].unitId).ready.removeFirst()
        ad.owner = owner
        Log.d(tag, "Pool take ${tiers[index].name} (${ad.unitId})")
        return ad
    }

    fun release(ad: PooledAd) {
        // Goes to the front so it is taken next; because isShown stays true, the age rule no
        // longer drops it.
        if (ad.isShown && !ad.isImpression) {
            entry(ad.unitId).ready.addFirst(ad)
            Log.d(tag, "Pool give back un-impressed ad (${ad.unitId})")
        } else {
            ad.owner = null
            ad.nativeAd.destroy()
        }
    }

    /**
     * Ads already taken are not in any queue, so only pooled ads lose this owner.
     */
    fun detachOwner(owner: PooledAdOwner) {
        entries.values.forEach { e ->
            e.ready.forEach { if (it.owner === owner) it.owner = null }
        }
    }

    // Mỗi unit chỉ load một quảng cáo một lúc; các onDone chờ cùng nhận kết quả (null nếu thành công)
    fun request(activity: Activity, unitId: String, options: NativeAdOptions, onDone: (LoadAdError?) -> Unit) {
        val e = entry(unitId)
        e.waiters.add(onDone)
        if (e.isLoading) return
        e.isLoading = true

        // Captured so click and impression callbacks can reach the PooledAd; it stays null until
        // forNativeAd runs.
        var loadedAd: PooledAd? = null
        AdLoader.Builder(activity, unitId)
            .forNativeAd { nativeAd ->
                val ad = PooledAd(unitId, nativeAd)
                loadedAd = ad
                nativeAd.setOnPaidEventListener { adValue ->
                    ad.owner?.onPooledAdPaid(ad, adValue)
                }
                e.ready.addLast(ad)
                // Runs just after the age limit, so an unshown ad is evicted even if nobody calls
                // hasAd.
                handler.postDelayed({ dropUnusable(e) }, MAX_UNSHOWN_AGE_MS + 1_000)
                settle(e, null)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    settle(e, adError)
                }

                override fun onAdClicked() {
                    loadedAd?.let { ad -> ad.owner?.onPooledAdClicked(ad) }
                }

                override fun onAdImpression() {
                    loadedAd?.let { ad ->
                        ad.isImpression = true
                        ad.owner?.onPooledAdImpression(ad)
                    }
                }
            })
            .withNativeAdOptions(options)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun settle(e: Entry, error: LoadAdError?) {
        e.isLoading = false
        // isLoading is cleared and the list copied first, so a waiter that calls request again
        // starts a new load.
        val toNotify = e.waiters.toList()
        e.waiters.clear()
        toNotify.forEach { it(error) }
    }

    private fun dropUnusable(e: Entry) {
        val now = SystemClock.elapsedRealtime()
        val iterator = e.ready.iterator()
        while (iterator.hasNext()) {
            val ad = iterator.next()
            val reason = when {
                ad.isImpression -> "already impressed"
                // Shown ads never expire by age; an ad loaded but unshown for 56 minutes is older
                // than the limit and is dropped.
                !ad.isShown && now - ad.loadedAtMs > MAX_UNSHOWN_AGE_MS -> "expired"
                else -> null
            } ?: continue
            Log.d(tag, "Pool drop $reason ad (${ad.unitId})")
            ad.nativeAd.destroy()
            iterator.remove()
        }
    }

}
