/*
 * Robolectric tests of the close controls NativeClose, InterClose, InterClose2 and InterClose3.
 * They check when each control unlocks, what a tap does then, pause handling, which corner it
 * takes and the segment for each ad. setUp shows a real overlay so that a tap after unlock can end
 * in OnAdClosed, and each control under test gets its own ad view.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloseControlsTest {
    private lateinit var activity: Activity
    private lateinit var overlay: UnityNativeOverlay

    @Before
    fun setUp() {
        activity = startHost()
        val unitId = unitId()
        queue(unitId)
        overlay = UnityNativeOverlay(spec(unitId), "native_landscape_2", "Ads")
        overlay.load()
        idle(100)
        // An ad must be on screen, because the overlay sends OnAdClosed only when it closes a
        // current ad.
        overlay.show(0f, 0f, 600f, 300f, 0f, 0f)
        idle(100)
    }

    /** An ad view of its own for the control under test, beside the overlay's. */
    private fun adView(): NativeAdView {
        val root = FrameLayout(activity)
        activity.addContentView(root, FrameLayout.LayoutParams(600, 300))
        // Layout reads the overlay's rect when it is created, so show must run first.
        return Layout(overlay, R.layout.native_landscape_2, root).getAdView()
    }

    /**
     * A tap 100 ms before unlockMs must not close and one 100 ms after must; with 3000, the tap at
     * 2900 is ignored and the one at 3100 closes.
     */
    private fun unlocksThenHides(unlockMs: Long, create: (NativeAdView) -> IQuitMethod) {
        val adView = adView()
        create(adView).onShow()
        val quitButton = adView.findViewById<View>(R.id.quit_button)
        idle(unlockMs - 100)
        tap(quitButton)
        assertFalse("OnAdClosed" in sentMethods())
        idle(200)
        tap(quitButton)
        assertTrue("OnAdClosed" in sentMethods())
    }

    @Test
    fun nativeCloseUnlocksAfterItsCountdownAndHides() = unlocksThenHides(3_000) { NativeClose(overlay, it) }

    @Test
    fun interCloseUnlocksAfterItsCountdownAndDelayAndHides() = unlocksThenHides(5_000) { InterClose(overlay, it) }

    @Test
    fun interClose3UnlocksAfterItsTwoStagesAndHides() = unlocksThenHides(5_000) { InterClose3(overlay, it) }

    @Test
    fun interCloseTakesTheOtherCornerEachTimeAndAPauseKeepsTheRemainder() {
        val views = List(2) { adView() }
        val closes = views.map { view -> InterClose(overlay, view).also { it.onShow() } }
        // As on a device, the first tick comes a few ms after the start.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 5)
        idle(2_050)
        fun onLeft(view: NativeAdView) = view.findViewById<View>(R.id.quit_layout_container).layoutParams
            .let { (it as ConstraintLayout.LayoutParams).startToStart == ConstraintLayout.LayoutParams.PARENT_ID }
        // Two InterClose controls started together take opposite corners.
        assertNotEquals(onLeft(views[0]), onLeft(views[1]))
        for (view in views) {
            val (image, button) = listOf(R.id.quit_button_img, R.id.quit_button).map { view.findViewById<View>(it) }
            // The image lies flush with its parent's start or end edge, and the button is centred
            // on it because the left+right sums match.
            assertEquals(if (onLeft(view)) 0 else (image.parent as View).width, if (onLeft(view)) image.left else image.right)
            assertEquals(image.left + image.right, button.left + button.right)
        }

        // Pausing the first control leaves the second running, and the second shows Close ad by
        // about 3050 ms.
        closes[0].onPause(true)
        idle(1_000)
        assertEquals("Close ad", views[1].findViewById<TextView>(R.id.time_count_text_view).text.toString())
        idle(9_000)
        // The first control was paused at about 2050 of 5000 ms, so after resuming it unlocks
        // between 2800 and 3200 ms, which keeps the remainder.
        closes[0].onPause(false)
        idle(2_800)
        assertFalse(closes[0].isUnlocked())
        idle(400)
        assertTrue(closes[0].isUnlocked())
    }

    @Test
    fun interClose2ShowsASegmentPerAdAndHidesItsButtonOnAClickOnlyInASequence() {
        val views = List(2) { adView() }
        val closes = views.map { InterClose2(overlay, it) }
        // A sequence of 2 shows segment 2 but not 3, and a sequence of 1 hides segment 2;
        // refreshSequenceLength(3) then reveals segment 3.
        closes[0].apply { setTotalAdsInSequence(2); setActiveSlot(1); onShow() }
        closes[1].apply { setTotalAdsInSequence(1); setActiveSlot(1); onShow() }
        val segments = listOf(R.id.loading_track_2, R.id.loading_track_3).map { views[0].findViewById<View>(it) }
        assertEquals(listOf(View.VISIBLE, View.GONE), segments.map { it.visibility })
        assertEquals(View.GONE, views[1].findViewById<View>(R.id.loading_track_2).visibility)
        closes[0].refreshSequenceLength(3)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), segments.map { it.visibility })

        // Both controls are unlocked by 5100 ms; a click relocks only the one in a multi-ad
        // sequence and hides its close box.
        idle(5_100)
        closes.forEach { it.onAdClicked() }
        assertEquals(listOf(false, true), closes.map { it.isUnlocked() })
        assertEquals(View.INVISIBLE, closes[0].boxClose.visibility)
    }

    @Test
    fun interClose3PausesItsFill() {
        val adView = adView()
        val close = InterClose3(overlay, adView).apply { onShow() }
        val fill = adView.findViewById<View>(R.id.loading_fill_1)
        // The control is paused at 1000 ms; its fill scale and lock do not change over 10 s. After
        // resuming, it unlocks within 4200 ms, about the 4000 left.
        idle(1_000)
        close.onPause(true)
        val scale = fill.scaleX
        idle(10_000)
        assertEquals(scale, fill.scaleX)
        assertFalse(close.isUnlocked())
        close.onPause(false)
        idle(4_200)
        assertTrue(close.isUnlocked())
    }
}
