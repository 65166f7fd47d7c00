package com.telmetro.jnativeads

import android.app.Activity
import android.view.View
import android.widget.TextView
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

    @Test
    fun showsTwoSlotsInSequenceThenCloses() {
        val (first, second) = List(2) { unitId() }
        queue(first, nativeAd("First"), valueMicros = 1_500L)
        queue(second, nativeAd("Second"), valueMicros = 2_500L)
        val overlay = UnityNativeOverlay(spec(first, second), "native_landscape_2", "Ads")
        overlay.load()
        idle(100)
        assertTrue(overlay.isReady())

        overlay.show(0f, 0f, 600f, 300f, 0f, 0f)
        idle(100)
        val quit = activity.findViewById<View>(R.id.quit_button)
        assertEquals("First", activity.findViewById<TextView>(R.id.ad_headline).text)
        assertFalse(quit.isClickable)
        idle(5_000)
        tap(quit)
        assertEquals("Second", activity.findViewById<TextView>(R.id.ad_headline).text)
        idle(5_100)
        tap(quit)

        assertEquals(null, activity.findViewById<View>(R.id.ad_headline))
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
}
