/*
 * Checks the overlay's timing rules: each test queues ads on fresh unit ids and builds an overlay
 * that loads at once. It then moves the looper clock with idle and reads the views on screen and
 * the messages sent to game object Ads. showing() gives a shown overlay with one slot per
 * headline, and its final idle counts toward the 5 s close lock.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityNativeOverlayTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startHost()
    }

    private fun overlay(spec: String) = UnityNativeOverlay(spec, "native_landscape_2", "Ads").apply { load() }

    private fun sent(method: String, message: String) = UnityPlayer.Message("Ads", method, message) in UnityPlayer.messages

    private fun view(id: Int) = activity.findViewById<View>(id)

    private fun headline() = (view(R.id.ad_headline) as TextView).text

    /** An overlay that shows one slot for each headline, each slot with its own ad. */
    private fun showing(vararg headlines: String): UnityNativeOverlay {
        val unitIds = headlines.map { headline -> unitId().also { queue(it, nativeAd(headline)) } }
        return overlay(spec(*unitIds.toTypedArray())).apply {
            idle(100)
            show(0f, 0f, 600f, 300f, 0f, 0f)
            idle(100)
        }
    }

    @Test
    fun showsTwoSlotsInSequenceThenCloses() {
        val (first, second) = List(2) { unitId() }
        queue(first, nativeAd("First"), valueMicros = 1_500L)
        queue(second, nativeAd("Second"), valueMicros = 2_500L)
        val overlay = overlay(spec(first, second))
        idle(100)
        assertTrue(overlay.isReady())

        overlay.show(0f, 0f, 600f, 300f, 0f, 0f)
        idle(100)
        assertEquals("First", headline())
        // The close starts locked. The 100 ms just idled plus the 5,000 below pass its 5 s unlock.
        assertFalse(view(R.id.quit_button).isClickable)
        idle(5_000)
        tap(view(R.id.quit_button))
        assertEquals("Second", headline())
        idle(5_100)
        tap(view(R.id.quit_button))

        assertEquals(null, view(R.id.ad_headline))
        // OnAdLoaded carries the slot number and OnAdImpression the unit id. OnAdPaid carries
        // micros, currency, precision and unit id joined by commas.
        assertEquals(
            listOf(
                "OnAdLoaded" to "1", "OnAdLoaded" to "2",
                "OnAdImpression" to first, "OnAdPaid" to "1500,USD,1,$first",
                "OnAdImpression" to second, "OnAdPaid" to "2500,USD,1,$second",
                "OnAdClosed" to "",
            ),
            UnityPlayer.messages.take(7).map { it.method to it.message },
        )
    }

    @Test
    fun slot2StartsWhenSlot1SettlesOrOnceSlot2WaitHasPassed() {
        val (slow, waiting, quick, following) = List(4) { unitId() }
        // slow answers after 5 s, so only the 1 s slot-2 wait can start waiting's load: it has not
        // loaded at 900 ms, but has by 1,100 ms.
        queue(slow, delayMs = 5_000L)
        queue(waiting)
        overlay(spec(slow, waiting, extra = """, "slot2WaitSeconds": 1"""))
        idle(900)
        assertFalse(sent("OnAdLoaded", "2"))
        idle(200)
        assertTrue(sent("OnAdLoaded", "2"))

        UnityPlayer.messages.clear()
        // quick settles at 200 ms, which starts slot 2 at once, so slot 2 has loaded by 400 ms,
        // before its 1 s wait ends.
        queue(quick, delayMs = 200L)
        queue(following)
        overlay(spec(quick, following, extra = """, "slot2WaitSeconds": 1"""))
        idle(400)
        assertTrue(sent("OnAdLoaded", "2"))
    }

    @Test
    fun isReadyTakesAnySlotOnceSlot1IsSlowOrHasFailed() {
        val (slow, other, failing, spare) = List(4) { unitId() }
        queue(slow, delayMs = 10_000L)
        queue(other)
        // other loads at once because slot 2 waits 0 s. Yet isReady stays false until slot 1 has
        // been loading for 2 s: false at 1,000 ms, true at 2,100 ms.
        val waiting = overlay(spec(slow, other, extra = """, "slot2WaitSeconds": 0, "slot1SlowSeconds": 2"""))
        idle(1_000)
        assertFalse(waiting.isReady())
        idle(1_100)
        assertTrue(waiting.isReady())

        queue(spare)
        // failing has nothing queued, so slot 1 fails with No fill, and the spare slot counts at
        // once even though slot 1 is not yet slow.
        val failed = overlay(spec(failing, spare, extra = """, "slot1SlowSeconds": 60"""))
        idle(100)
        assertTrue(failed.isReady())

        for (noIds in listOf("", "_ _")) assertFalse(overlay(noIds).isReady())
    }

    @Test
    fun aFailedFillStartsAgainAfterTheRetryDelay() {
        val unitId = unitId()
        overlay(spec(unitId))
        idle(100)
        assertTrue(sent("OnAdFailedToLoad", "1,No fill"))
        queue(unitId)
        // The retry comes 30 s after the failure: the queued ad has not loaded at 29.1 s, but has
        // by 30.1 s.
        idle(29_000)
        assertFalse(sent("OnAdLoaded", "1"))
        idle(1_000)
        assertTrue(sent("OnAdLoaded", "1"))
    }

    @Test
    fun aClickInASequenceMovesOnAndOnTheLastAdCloses() {
        showing("First", "Second")
        tap(view(R.id.ad_headline))
        idle(300)
        assertEquals("Second", headline())
        // After the click slot 1 loads again, and with its queue empty it gets No fill.
        assertTrue(sent("OnAdFailedToLoad", "1,No fill"))

        tap(view(R.id.ad_headline))
        idle(600)
        // A click on the last ad closes it only after a delay: it is still open 650 ms after the
        // tap, and closed by 850 ms.
        assertFalse(sent("OnAdClosed", ""))
        idle(200)
        assertTrue(sent("OnAdClosed", ""))
    }

    @Test
    fun showingAgainLaysTheAdOutAtTheNewRectAndKeepsTheCloseUnlocked() {
        val overlay = showing("Only")
        idle(5_100)
        overlay.show(20f, 10f, 200f, 100f, 0f, 0f)
        idle(50)
        assertTrue(view(R.id.quit_button).isClickable)
        val adView = generateSequence(view(R.id.ad_headline)) { it.parent as? View }.first { it is NativeAdView }
        assertEquals(20, (adView.layoutParams as FrameLayout.LayoutParams).leftMargin)
    }

    @Test
    fun aSlotThatFillsDuringTheSequenceJoinsItsEnd() {
        val (now, later) = List(2) { unitId() }
        queue(now, nativeAd("Now"))
        queue(later, nativeAd("Later"), delayMs = 2_000L)
        overlay(spec(now, later, extra = """, "slot2WaitSeconds": 0""")).apply {
            idle(100)
            show(0f, 0f, 600f, 300f, 0f, 0f)
        }
        idle(100)
        // later answers 2 s after load, so its loading track appears only once it fills during the
        // sequence.
        assertEquals(View.GONE, view(R.id.loading_track_2).visibility)
        idle(2_000)
        assertEquals(View.VISIBLE, view(R.id.loading_track_2).visibility)
        idle(3_000)
        // The ad has been shown for 5,100 ms, so the close is unlocked, and the tap moves on to
        // the ad that joined.
        tap(view(R.id.quit_button))
        assertEquals("Later", headline())
    }

    @Test
    fun aPauseHoldsTheCloseCountdown() {
        val overlay = showing("Only")
        idle(2_000)
        overlay.onPause(true)
        idle(10_000)
        overlay.onPause(false)
        // The countdown ran 100 ms in showing and 2,000 ms before the pause, and 2,800 ms after
        // it: 4,900 ms, still locked. 400 ms more makes 5,300 ms.
        idle(2_800)
        assertFalse(view(R.id.quit_button).isClickable)
        idle(400)
        assertTrue(view(R.id.quit_button).isClickable)
    }
}
