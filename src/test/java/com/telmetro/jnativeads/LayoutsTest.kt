/*
 * Robolectric tests of Layout, LayoutFan and Banner on a 640x360 dp landscape mdpi screen, where 1
 * dp is 1 px. They check what render binds into the NativeAdView, how the overlay rect becomes
 * margins and size, forced-portrait rotation, media placement for Fan ads, the isFan check, banner
 * themes and the banner's minimum size.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.graphics.Color
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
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
    fun layoutRendersAnAd() {
        val layout = Layout(overlay, R.layout.native_landscape_2, root)
        layout.render(nativeAd("Title"))
        val adView = layout.getAdView()

        assertEquals("Title", adView.findViewById<TextView>(R.id.ad_headline).text)
        assertEquals("Title advertiser", adView.findViewById<TextView>(R.id.ad_advertiser).text)
        assertEquals(View.VISIBLE, adView.findViewById<View>(R.id.ad_app_icon).visibility)
        // The layout's media view is registered as the ad view's mediaView.
        assertSame(adView.findViewById<View>(R.id.media_view), adView.mediaView)
    }

    @Test
    fun layoutFanRendersAnAdWithoutMedia() {
        val layout = LayoutFan(overlay, R.layout.native_portrait, root)
        layout.render(nativeAd("Fan", adapter = "FacebookMediationAdapter"))
        val adView = layout.getAdView()

        assertEquals("Fan body", adView.findViewById<TextView>(R.id.ad_body).text)
        assertSame(adView.findViewById<View>(R.id.ad_call_to_action), adView.callToActionView)
        // LayoutFan registers no media view at all.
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

    private fun marginsAndSize(view: View) = (view.layoutParams as FrameLayout.LayoutParams).run {
        listOf(leftMargin, topMargin, width, height)
    }

    @Test
    fun layoutKeepsTheRectOnTheScreen() {
        // The rect 500,-5 at 300x900 on a 640x360 screen: height is cut to 360, y is raised to 0,
        // and x is pulled back to 640-300=340.
        overlay.show(500f, -5f, 300f, 900f, 0f, 0f)
        val adView = Layout(overlay, R.layout.native_landscape_2, root).getAdView()
        assertEquals(listOf(340, 0, 300, 360), marginsAndSize(adView))
    }

    @Test
    fun forcedPortraitInALandscapeRootTurnsTheAdInARectSizedWrapper() {
        // The ad sits in a pivot turned -90° and sized 200x300, the rect's height by its width, so
        // after turning it fills the 300x200 rect; the outer wrapper takes the margins 10,20.
        val adView = Layout(overlay, R.layout.native_portrait, root, forcePortrait = true).getAdView()
        val pivot = adView.parent as View
        assertEquals(-90f, pivot.rotation)
        assertEquals(listOf(200, 300), pivot.layoutParams.run { listOf(width, height) })
        assertEquals(listOf(10, 20, 300, 200), marginsAndSize(pivot.parent as View))
    }

    @Test
    fun mediaSitsBelowTheQuitBarForNonFanAdsAndAtTheTopForFanAds() {
        // The same layout is rendered twice, so render must reset the media anchors each time,
        // below the quit bar or at the parent top.
        val layout = Layout(overlay, R.layout.native_landscape_2, root)
        val media = layout.getAdView().findViewById<View>(R.id.media_view).parent as View
        fun anchors() = (media.layoutParams as ConstraintLayout.LayoutParams).run { topToTop to topToBottom }

        layout.render(nativeAd())
        assertEquals(ConstraintLayout.LayoutParams.UNSET to R.id.quit_layout_container, anchors())
        layout.render(nativeAd(adapter = "MetaMediationAdapter"))
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID to ConstraintLayout.LayoutParams.UNSET, anchors())
    }

    @Test
    fun fanMeansAMetaOrFacebookAdapterInAnyCase() {
        // The adapter class name decides; a null adapter is not Fan.
        fun isFan(adapter: String?) = NativeAd("h", responseInfo = ResponseInfo(adapter)).isFan()
        assertTrue(isFan("com.google.ads.mediation.facebook.FacebookAdapter") && isFan("MetaAdapter"))
        assertFalse(isFan("com.google.ads.mediation.admob.AdMobAdapter") || isFan(null))
    }

    @Test
    fun anAdWithoutIconOrMediaHidesThem() {
        val layout = Layout(overlay, R.layout.native_landscape_2, root)
        // Without an icon or media, both views are gone and no media view is registered.
        layout.render(nativeAd(media = false, icon = false))
        val adView = layout.getAdView()
        assertEquals(View.GONE, adView.findViewById<View>(R.id.ad_app_icon).visibility)
        assertEquals(View.GONE, adView.findViewById<View>(R.id.media_view).visibility)
        assertEquals(null, adView.mediaView)
    }

    @Test
    fun bannerThemesPickAReadableTextColour() {
        val banner = Banner(overlay, R.layout.activity_jnative_landscape, root)
        val headline = banner.getAdView().findViewById<TextView>(R.id.ad_headline)
        // The light theme gives black text and the dark theme white; a colour string gives black
        // for #FFFF00 and white for #FF0000.
        banner.setTheme(BannerTheme.LIGHT)
        assertEquals(Color.BLACK, headline.currentTextColor)
        banner.setTheme(BannerTheme.DARK)
        assertEquals(Color.WHITE, headline.currentTextColor)
        banner.setTheme("#FFFF00")
        assertEquals(Color.BLACK, headline.currentTextColor)
        banner.setTheme("#FF0000")
        assertEquals(Color.WHITE, headline.currentTextColor)
    }

    @Test
    fun bannerGrowsToTheMediaMinimumAndStaysOnTheScreen() {
        // A 50x50 rect at 600,300 with the minimum on grows to 100x121 and shifts to 540,239 to
        // stay on screen: 640-100 and 360-121.
        overlay.show(600f, 300f, 50f, 50f, 0f, 0f)
        val banner = Banner(overlay, R.layout.activity_jnative_landscape, root, initialEnforceMinMediaSize = true)
        val container = banner.getAdView().parent as View
        assertEquals(listOf(540, 239, 100, 121), marginsAndSize(container))
        banner.render(nativeAd())
        // After render the container widens to 221, and x becomes 640-221=419.
        assertEquals(listOf(419, 239, 221, 121), marginsAndSize(container))
    }
}
