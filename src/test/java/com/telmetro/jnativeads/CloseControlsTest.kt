package com.telmetro.jnativeads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertFalse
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
        overlay.show(0f, 0f, 600f, 300f, 0f, 0f)
        idle(100)
    }

    /** An ad view of its own for the control under test, beside the overlay's. */
    private fun adView(): NativeAdView {
        val root = FrameLayout(activity)
        activity.addContentView(root, FrameLayout.LayoutParams(600, 300))
        return Layout(overlay, R.layout.native_landscape_2, root).getAdView()
    }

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
}
