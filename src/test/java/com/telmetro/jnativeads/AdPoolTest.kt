/*
 * Robolectric tests of TieredAdPool and SlotFill. They cover pooled loads, shared requests, tier
 * order, release and expiry, routing events to owners, and how a slot fill falls through tiers on
 * failure or timeout. Ads are queued per unit id before a request, and time moves forward with
 * idle.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.widget.TextView
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AdPoolTest {
    private lateinit var activity: Activity
    private val options = NativeAdOptions.Builder().build()
    /**
     * The last hasAd and error message reported by a fill made with fill(); null until it settles.
     */
    private var settled: Pair<Boolean, String?>? = null

    /**
     * Records only clicks, so a test can tell which owner an event reached.
     */
    private class Owner : PooledAdOwner {
        val events = mutableListOf<String>()
        override fun onPooledAdPaid(ad: PooledAd, adValue: AdValue) {}
        override fun onPooledAdClicked(ad: PooledAd) {
            events += "click"
        }
        override fun onPooledAdImpression(ad: PooledAd) {}
    }

    private val owner = Owner()

    @Before
    fun setUp() {
        activity = startHost()
    }

    private fun tiers(vararg unitIds: String) = unitIds.map { AdTier("t", it) }

    /** Loads one queued ad into the pool. */
    private fun pool(unitId: String, ad: NativeAd = nativeAd()) {
        queue(unitId, ad)
        // The request callback is ignored; idle(100) lets the load finish.
        TieredAdPool.request(activity, unitId, options) {}
        idle(100)
    }

    /**
     * Uses slot number 1 and a 3000 ms tier timeout unless given; each unit id becomes a tier
     * named t.
     */
    private fun fill(vararg unitIds: String, tierTimeoutMs: Long = 3_000L) =
        SlotFill(activity, 1, tiers(*unitIds), options, tierTimeoutMs) { hasAd, error -> settled = hasAd to error?.message }

    @Test
    fun poolLoadsAnAdAndGivesItToItsTaker() {
        val unitId = unitId()
        queue(unitId, nativeAd("Pooled"))
        // Starts non-null, so the null assertion shows the callback really ran.
        var error: LoadAdError? = LoadAdError(-1, "not answered")
        TieredAdPool.request(activity, unitId, options) { error = it }
        idle(100)

        assertNull(error)
        val ad = TieredAdPool.take(tiers(unitId), owner)
        assertEquals("Pooled", ad?.nativeAd?.headline)
        assertSame(owner, ad?.owner)
        // Taking removes the ad from the pool.
        assertFalse(TieredAdPool.hasAd(unitId))
    }

    @Test
    fun requestsForOneUnitShareOneLoad() {
        val unitId = unitId()
        repeat(2) { queue(unitId) }
        val errors = mutableListOf<String?>()
        // Two ads are queued and two requests made; both succeed, yet one take empties the unit,
        // so only one load ran.
        repeat(2) { TieredAdPool.request(activity, unitId, options) { errors += it?.message } }
        idle(100)
        assertEquals(listOf(null, null), errors)
        TieredAdPool.take(tiers(unitId), owner)
        assertFalse(TieredAdPool.hasAd(unitId))
    }

    @Test
    fun takeGivesTheBestReadyTier() {
        val (high, medium) = List(2) { unitId() }
        // Medium is pooled first, so take follows the tiers' order in the list and not the order
        // of arrival.
        pool(medium, nativeAd("medium"))
        pool(high, nativeAd("high"))
        assertEquals("high", TieredAdPool.take(tiers(high, medium), owner)?.nativeAd?.headline)
        assertEquals("medium", TieredAdPool.take(tiers(high, medium), owner)?.nativeAd?.headline)
        assertNull(TieredAdPool.take(tiers(high, medium), owner))
    }

    @Test
    fun releaseGivesAShownUnimpressedAdBackFirstAndDestroysTheRest() {
        val unitId = unitId()
        pool(unitId, nativeAd("older"))
        pool(unitId, nativeAd("newer"))
        // A shown, unimpressed ad that is released is offered ahead of the newer unshown one.
        val shown = TieredAdPool.take(tiers(unitId), owner)!!.apply { isShown = true }
        TieredAdPool.release(shown)
        assertSame(shown, TieredAdPool.take(tiers(unitId), owner))

        // Once impressed, a released ad is destroyed; an unshown ad that is taken and released is
        // destroyed as well.
        shown.isImpression = true
        TieredAdPool.release(shown)
        val unshown = TieredAdPool.take(tiers(unitId), owner)!!
        TieredAdPool.release(unshown)
        assertTrue(shown.nativeAd.isDestroyed && unshown.nativeAd.isDestroyed)
        assertNull(shown.owner)
        assertFalse(TieredAdPool.hasAd(unitId))
    }

    @Test
    fun impressedAdsAreDroppedAndUnshownOnesExpireAfter55Minutes() {
        val (impressed, shown, unshown) = List(3) { unitId() }
        listOf(impressed, shown, unshown).forEach { pool(it) }
        val impressedAd = TieredAdPool.take(tiers(impressed), owner)!!.apply { isShown = true }
        TieredAdPool.release(impressedAd)
        TieredAdPool.release(TieredAdPool.take(tiers(shown), owner)!!.apply { isShown = true })
        // The impression is set after release; the pool then no longer offers the ad, and it is
        // destroyed.
        impressedAd.isImpression = true
        assertFalse(TieredAdPool.hasAd(impressed))
        assertTrue(impressedAd.nativeAd.isDestroyed)

        // At 54 minutes the unshown ad is still offered; at 56 it has expired, while the shown ad
        // released back is still kept.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(54))
        assertTrue(TieredAdPool.hasAd(unshown))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertFalse(TieredAdPool.hasAd(unshown))
        assertTrue(TieredAdPool.hasAd(shown))
    }

    @Test
    fun eventsReachOnlyTheCurrentOwnerAndDetachFreesOnlyPooledAds() {
        val (first, second) = List(2) { unitId() }
        pool(first)
        pool(second)
        val former = Owner()
        val ad = TieredAdPool.take(tiers(first), former)!!.apply { isShown = true }
        val kept = TieredAdPool.take(tiers(second), former)!!
        TieredAdPool.release(ad)
        // detachOwner clears the owner only of the ad that is back in the pool; the ad the former
        // owner still holds keeps it.
        TieredAdPool.detachOwner(former)
        assertNull(ad.owner)
        assertSame(former, kept.owner)

        // The same NativeAd is taken by the new owner and its headline is clicked; only the new
        // owner hears the click.
        TieredAdPool.take(tiers(first), owner)
        val headline = TextView(activity)
        NativeAdView(activity).apply { headlineView = headline }.setNativeAd(ad.nativeAd)
        headline.performClick()
        assertEquals(listOf("click"), owner.events)
        assertEquals(emptyList<String>(), former.events)
    }

    @Test
    fun slotFillFallsToTheNextTierAndSettlesWithItsAd() {
        val (high, medium) = List(2) { unitId() }
        // Only medium is queued, so high fails and the fill moves on to medium.
        queue(medium)
        fill(high, medium).start()
        idle(100)

        assertEquals(true to null, settled)
        assertTrue(TieredAdPool.hasAd(medium))
    }

    @Test
    fun slotFillStartsTheNextTierWhenOneIsSlowAndLetsTheSlowOneFinish() {
        val (slow, fast) = List(2) { unitId() }
        // The slow tier answers after 5000 ms. With a 1000 ms tier timeout, the fill has not
        // settled at 900 ms, settles from fast by 1100 ms, and the slow load still reaches the
        // pool.
        queue(slow, delayMs = 5_000L)
        queue(fast)
        fill(slow, fast, tierTimeoutMs = 1_000L).start()
        idle(900)
        assertNull(settled)
        idle(200)
        assertEquals(true to null, settled)
        idle(4_000)
        assertTrue(TieredAdPool.hasAd(slow))
    }

    @Test
    fun slotFillWithEveryTierFailingSettlesWithTheLastError() {
        // Nothing is queued, so both tiers fail and the last error's message is reported.
        fill(unitId(), unitId()).start()
        idle(100)
        assertEquals(false to "No fill", settled)
    }

    @Test
    fun slotFillSettlesAtOnceWithAPooledTierAndLoadsOnlyBetterTiers() {
        val (high, medium, low) = List(3) { unitId() }
        // Medium is already pooled, so the fill settles before any idle and still loads high,
        // which ranks above it.
        pool(medium)
        queue(high)
        queue(low)
        fill(high, medium, low).start()
        assertEquals(true to null, settled)
        idle(100)
        assertTrue(TieredAdPool.hasAd(high))

        settled = null
        // Now high is pooled, so low, which ranks below it, is never loaded.
        fill(high, low).start()
        assertEquals(true to null, settled)
        idle(100)
        assertFalse(TieredAdPool.hasAd(low))
    }

    @Test
    fun cancelSilencesTheFill() {
        val unitId = unitId()
        queue(unitId)
        // Cancelling right after start keeps the later load from reaching the callback.
        fill(unitId).apply { start() }.cancel()
        idle(100)
        assertNull(settled)
    }
}
