/*
 * Builds a native ad view from a layout resource, places it in the given root layout at the
 * overlay's position and size, and fills it from a NativeAd. Construction inflates the container,
 * sizes it up to the optional minimums, clamps its margins so it stays on screen, and offsets the
 * quit control by the overlay's padding. render re-sizes for whether the ad has media and then
 * binds the headline, body, call to action and icon. show, hide and destroy manage visibility and
 * teardown, and setTheme recolours the background and text.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * nativeOverlay supplies position (x, y), size (width, height) and padding as floats, and each is
 * truncated to whole pixels with toInt.
 */
open class Banner(
    protected val nativeOverlay: UnityNativeOverlay,
    protected val layoutId: Int,
    protected val rootLayout: FrameLayout,
    /** Raise the container's minimum size to the AdMob MediaView
     *  minimums (100x121 dp medialess, 221x121 dp with media, see
     *  [minContainerWidthPx] for the width half). */
    initialEnforceMinMediaSize: Boolean = false,
) : ILayout {
    /**
     * Read once from UnityPlayer when the Banner is built; inflation, display metrics and the
     * window manager all go through this activity.
     */
    protected val unityActivity: Activity = UnityPlayer.currentActivity
    /**
     * Inflated without a parent so that init can add it to rootLayout with its own FrameLayout
     * params; the layout's root must be a ConstraintLayout or the cast throws.
     */
    protected val adContainer: ConstraintLayout =
        unityActivity.layoutInflater.inflate(layoutId, null, false) as ConstraintLayout

    protected val nativeAdView: NativeAdView = adContainer.findViewById(R.id.native_ad_view)
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView = nativeAdView.findViewById(R.id.ad_body)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    private val adLabelTopRight: TextView = nativeAdView.findViewById(R.id.ad_label_top_right)
    /**
     * Nullable so layouts without a quit control still work; init then skips the padding step.
     */
    private val quitLayoutContainer: ConstraintLayout? = nativeAdView.findViewById(R.id.quit_layout_container)

    /**
     * Set only from the constructor argument and never changed afterwards.
     */
    private val enforceMinMediaSize = initialEnforceMinMediaSize

    // Minimum width: 100dp without media, 221dp with media. Enforced only
    // while [enforceMinMediaSize] is on.
    private fun minContainerWidthPx(hasMedia: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        // Example: at density 2.0 this returns 442 px with media and 200 px without; when
        // enforcement is off it returns 0, so maxOf keeps the overlay's width.
        if (!enforceMinMediaSize) return 0

        return ((if (hasMedia) MIN_WIDTH_WITH_MEDIA_DP else MIN_WIDTH_FOR_OTHER_ELEMENT_DP) * density).toInt()
    }

    private fun minContainerHeightPx(hasMedia: Boolean): Int {
        val density = unityActivity.resources.displayMetrics.density
        // The height minimum is the same 121 dp with or without media, for example 363 px at
        // density 3.0.
        val minSize = if (enforceMinMediaSize) ADMOB_MIN_MEDIA_VIEW_DP else 0.0f

        return (minSize * density).toInt()
    }

    // The whole physical display (system bars included), not the app window.
    private fun realScreenSize(): Pair<Int, Int> {
        val windowManager = unityActivity.windowManager
        // API 30 and later use maximumWindowMetrics; older versions fall back to getRealMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            return bounds.width() to bounds.height()
        }

        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels to metrics.heightPixels
    }

    // Clamp the (possibly min-size-enlarged) ad's margins so the ad stays
    // fully on screen instead of overflowing past the right/bottom edge.
    private fun clampedMargins(width: Int, height: Int): Pair<Int, Int> {
        // Use the root layout's size once it is measured, the real screen
        // size before that.
        val (targetWidth, targetHeight) = if (rootLayout.width > 0 && rootLayout.height > 0) {
            rootLayout.width to rootLayout.height
        } else {
            realScreenSize()
        }

        // Example: root 1080 px wide, ad 442 px, overlay x 900 gives the range 0..638, so the
        // margin is 638. If the ad is wider than the root, the upper bound becomes 0, and a
        // negative x also yields 0.
        val leftMargin = nativeOverlay.x.toInt().coerceIn(0, maxOf(0, targetWidth - width))
        val topMargin = nativeOverlay.y.toInt().coerceIn(0, maxOf(0, targetHeight - height))

        return leftMargin to topMargin
    }

    // Grow the container to the minimum, then re-fit it on screen. Only
    // touches the container when something actually changed.
    private fun applyContainerMinSize(hasMedia: Boolean) {
        val params = adContainer.layoutParams as FrameLayout.LayoutParams
        val width = maxOf(nativeOverlay.width.toInt(), minContainerWidthPx(hasMedia))
        val height = maxOf(nativeOverlay.height.toInt(), minContainerHeightPx(hasMedia))
        val (leftMargin, topMargin) = clampedMargins(width, height)
        // Reassigning layoutParams only when a value differs avoids requesting a new layout on
        // every render.
        if (params.width != width || params.height != height || params.leftMargin != leftMargin
            || params.topMargin != topMargin
        ) {
            params.width = width
            params.height = height
            params.leftMargin = leftMargin
            params.topMargin = topMargin
            adContainer.layoutParams = params
        }
    }

    init {
        // Sized as if there were no media, because mediaContent is only known once render receives
        // an ad.
        val desiredWidth = maxOf(nativeOverlay.width.toInt(), minContainerWidthPx(false))
        val desiredHeight = maxOf(nativeOverlay.height.toInt(), minContainerHeightPx(false))
        val (leftMargin, topMargin) = clampedMargins(desiredWidth, desiredHeight)
        val layoutParams = FrameLayout.LayoutParams(desiredWidth, desiredHeight)
        layoutParams.leftMargin = leftMargin
        layoutParams.topMargin = topMargin

        rootLayout.addView(adContainer, layoutParams)

        // Set the margins dynamically
        quitLayoutContainer?.let { container ->
            val quitLayoutParams = container.layoutParams as ConstraintLayout.LayoutParams
            // The quit control is inset from the container's top-end corner by the overlay's end
            // and top padding.
            quitLayoutParams.marginEnd = nativeOverlay.paddingEnd.toInt()
            quitLayoutParams.topMargin = nativeOverlay.paddingTop.toInt()
            container.layoutParams = quitLayoutParams
        }
    }

    override fun render(nativeAd: NativeAd) {
        // Runs before binding, so an ad with media gets the wider 221 dp minimum and its margins
        // are clamped again.
        applyContainerMinSize(hasMedia = nativeAd.mediaContent != null)
        headlineView.text = nativeAd.headline
        callToActionView.text = nativeAd.callToAction

        // Always show all views
        bodyView.visibility = View.VISIBLE
        bodyView.text = nativeAd.body

        // A missing icon gives a null drawable, which clears any icon from a previous ad while the
        // view stays visible.
        iconView.setImageDrawable(nativeAd.icon?.drawable)
        iconView.visibility = View.VISIBLE

        headlineView.visibility = View.VISIBLE
        callToActionView.visibility = View.VISIBLE

        // Set views on NativeAdView
        nativeAdView.apply {
            headlineView = this@Banner.headlineView
            callToActionView = this@Banner.callToActionView
            iconView = this@Banner.iconView
            bodyView = this@Banner.bodyView
        }
    }

    fun setTheme(theme: BannerTheme) {
        when (theme) {
            // Only the background and the headline and body text change; the call-to-action button
            // keeps its layout colours.
            BannerTheme.LIGHT -> applyThemeColors(Color.WHITE, Color.BLACK)
            BannerTheme.DARK -> applyThemeColors(Color.BLACK, Color.WHITE)
        }
    }

    fun setTheme(hexColor: String) {
        // parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for a
        // string it cannot parse.
        val backgroundColor = Color.parseColor(hexColor)
        val textColor = if (isColorLight(backgroundColor)) Color.BLACK else Color.WHITE

        // Apply the theme colors
        applyThemeColors(backgroundColor, textColor)
    }

    private fun applyThemeColors(backgroundColor: Int, textColor: Int) {
        nativeAdView.setBackgroundColor(backgroundColor)
        headlineView.setTextColor(textColor)
        bodyView.setTextColor(textColor)
    }

    private fun isColorLight(color: Int): Boolean {
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // Weighted luma: pure red (255,0,0) gives 0.299 and gets white text, while yellow
        // (255,255,0) gives about 0.886 and gets black text.
        val brightness = (red * 0.299 + green * 0.587 + blue * 0.114) / 255
        return brightness >= 0.5
    }

    override fun getAdView(): NativeAdView = nativeAdView

    override fun destroy() {
        adContainer.clearFocusIfHeld()

        iconView.setImageDrawable(null)
        // Media content and the icon drawable are released before the ad view is destroyed, and
        // only then is the container detached from rootLayout.
        nativeAdView.mediaView?.setMediaContent(null)
        nativeAdView.destroy()
        nativeAdView.removeAllViews()
        rootLayout.removeView(adContainer)
    }

    override fun show() {
        // This raises the whole rootLayout above its siblings, not only this container.
        rootLayout.bringToFront()
        adContainer.visibility = View.VISIBLE
    }

    override fun hide() {
        // GONE rather than INVISIBLE, so the hidden ad takes no layout space; the views stay
        // attached until destroy.
        adContainer.visibility = View.GONE
    }

    companion object {
        private const val ADMOB_MIN_MEDIA_VIEW_DP = 121.0f
        private const val MIN_WIDTH_FOR_OTHER_ELEMENT_DP = 100.0f
        // The medialess width plus the media section's 121 dp.
        private const val MIN_WIDTH_WITH_MEDIA_DP = MIN_WIDTH_FOR_OTHER_ELEMENT_DP + ADMOB_MIN_MEDIA_VIEW_DP
    }
}
