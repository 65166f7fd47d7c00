package com.telmetro.jnativeads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    private lateinit var activity: Activity
    private lateinit var overlay: UnityNativeOverlay
    private lateinit var root: FrameLayout

    @Before
    fun setUp() {
        activity = startHost()
        overlay = UnityNativeOverlay(spec(unitId()), "native_landscape_2", "Ads")
        // Nothing is loaded, so show() only sets the rect that the layouts read.
        overlay.show(10f, 20f, 300f, 200f, 0f, 0f)
        root = FrameLayout(activity)
        activity.setContentView(root)
    }

    @Test
    fun layoutRendersAnAdAtTheOverlayRect() {
        val layout = Layout(overlay, R.layout.native_landscape_2, root)
        layout.render(nativeAd("Title"))
        val adView = layout.getAdView()

        assertEquals("Title", adView.findViewById<TextView>(R.id.ad_headline).text)
        assertEquals("Title advertiser", adView.findViewById<TextView>(R.id.ad_advertiser).text)
        assertEquals(View.VISIBLE, adView.findViewById<View>(R.id.ad_app_icon).visibility)
        assertSame(adView.findViewById<View>(R.id.media_view), adView.mediaView)
        val params = adView.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(300, 200, 10, 20), listOf(params.width, params.height, params.leftMargin, params.topMargin))
    }

    @Test
    fun layoutFanRendersAnAdWithoutMedia() {
        val layout = LayoutFan(overlay, R.layout.native_portrait, root)
        layout.render(nativeAd("Fan", adapter = "FacebookMediationAdapter"))
        val adView = layout.getAdView()

        assertEquals("Fan body", adView.findViewById<TextView>(R.id.ad_body).text)
        assertSame(adView.findViewById<View>(R.id.ad_call_to_action), adView.callToActionView)
        assertEquals(null, adView.mediaView)
    }

    @Test
    fun bannerRendersAnAd() {
        val banner = Banner(overlay, R.layout.activity_jnative_landscape, root)
        banner.render(nativeAd("Banner"))
        val adView = banner.getAdView()

        assertEquals("Banner", adView.findViewById<TextView>(R.id.ad_headline).text)
        assertEquals("Install", adView.findViewById<TextView>(R.id.ad_call_to_action).text)
        assertSame(adView.findViewById<View>(R.id.ad_body), adView.bodyView)
    }
}
