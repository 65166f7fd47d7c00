package com.telmetro.jnativeads

import android.app.Activity
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdPoolTest {
    private lateinit var activity: Activity
    private val options = NativeAdOptions.Builder().build()
    private val owner = object : PooledAdOwner {
        override fun onPooledAdPaid(ad: PooledAd, adValue: AdValue) {}
        override fun onPooledAdClicked(ad: PooledAd) {}
        override fun onPooledAdImpression(ad: PooledAd) {}
    }

    @Before
    fun setUp() {
        activity = startHost()
    }

    @Test
    fun poolLoadsAnAdAndGivesItToItsTaker() {
        val unitId = unitId()
        queue(unitId, nativeAd("Pooled"))
        var error: LoadAdError? = LoadAdError(-1, "not answered")
        TieredAdPool.request(activity, unitId, options) { error = it }
        idle(100)

        assertNull(error)
        val ad = TieredAdPool.take(listOf(AdTier("high", unitId)), owner)
        assertEquals("Pooled", ad?.nativeAd?.headline)
        assertSame(owner, ad?.owner)
        assertFalse(TieredAdPool.hasAd(unitId))
    }

    @Test
    fun slotFillFallsToTheNextTierAndSettlesWithItsAd() {
        val (high, medium) = List(2) { unitId() }
        queue(medium)
        var settled: Pair<Boolean, LoadAdError?>? = null
        SlotFill(activity, 1, listOf(AdTier("high", high), AdTier("medium", medium)), options, 3_000L) { hasAd, error ->
            settled = hasAd to error
        }.start()
        idle(100)

        assertEquals(true to null, settled)
        assertTrue(TieredAdPool.hasAd(medium))
    }
}
