package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * Common admob layout
 *
 * When [forcePortrait] is set and the root is landscape, the ad view is laid out
 * inside a pivot child rotated -90° within a rect-sized FrameLayout, so the ad
 * appears in the overlay rect with its own portrait layout.
 */
class Layout(
    /**
     * Native overlay parameters
     */
    protected val nativeOverlay: UnityNativeOverlay,
    /**
     * GMS Layout
     */
    protected val layoutId: Int,
    /**
     * Root layout of the GLSurface
     */
    protected val rootLayout: FrameLayout,
    /**
     * Target orientation of the loaded layout: portrait forces in landscape parent
     */
    protected val forcePortrait: Boolean = false,
) : ILayout {
    /**
     * The overlay is always inflated against the activity that is current when this layout is
     * created.
     */
    protected val unityActivity: Activity = UnityPlayer.currentActivity
    protected val nativeAdView = unityActivity.layoutInflater.inflate(layoutId, null, false) as NativeAdView
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView? = nativeAdView.findViewById(R.id.ad_body)
    protected val advertiserView: TextView? = nativeAdView.findViewById(R.id.ad_advertiser)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    protected val mediaView: MediaView? = nativeAdView.findViewById(R.id.media_view)
    private val quitLayoutContainer: ConstraintLayout? = nativeAdView.findViewById(R.id.quit_layout_container)

    /**
     * The parent of the media view when it is a ConstraintLayout child sitting beside
     * `quit_layout_container`. Only looked up in `native_landscape_2` and `native_portrait`.
     */
    private val mediaContainer: View? = if (
        layoutId == R.layout.native_landscape_2 ||
            layoutId == R.layout.native_portrait
    ) {
        (mediaView?.parent as? View)?.takeIf {
            // Only a sibling of quit_layout_container can be constrained to it, so any other media
            // parent is left alone.
            it.parent === quitLayoutContainer?.parent &&
                it.layoutParams is ConstraintLayout.LayoutParams
        }
    } else {
        // Other layouts never move their media, and applyMediaTop does nothing for them.
        null
    }

    /**
     * The media's original TOP anchor (a view id, or `-1` when unset),
     * captured before [applyMediaTop] mutates it so it can be restored on Fan loads.
     */
    private val mediaContainerOriginalTopToTop =
        (mediaContainer?.layoutParams as? ConstraintLayout.LayoutParams)?.topToTop ?: ConstraintLayout.LayoutParams.UNSET

    /**
     * Rect-sized wrapper + pivot used by the forced-portrait-on-landscape
     * rotation. Null in every normal case (render at the rect).
     */
    private val rotatedOuterContainer: FrameLayout?

    init {
        // Decide render size + position + whether/how to rotate around the ad.
        //   • forced-portrait + landscape root  → rect-sized rotation wrapper
        //   • everything else → plain rect
        val (screenW, screenH) = if (rootLayout.width > 0 && rootLayout.height > 0) {
            // Before the first layout pass the root reports 0x0, so the full screen size is used
            // instead.
            rootLayout.width to rootLayout.height
        } else {
            realScreenSize()
        }
        // The size is clamped to the screen and the origin is clamped so the whole rect stays on
        // it. For example, screen 1920, width 600 and x 1500 gives x 1320. Negative values become
        // 0.
        val adW = nativeOverlay.width.toInt().coerceIn(0, screenW)
        val adH = nativeOverlay.height.toInt().coerceIn(0, screenH)
        val adX = nativeOverlay.x.toInt().coerceIn(0, maxOf(0, screenW - adW))
        val adY = nativeOverlay.y.toInt().coerceIn(0, maxOf(0, screenH - adH))
        // Rotation applies only when the root is wider than it is tall.
        val needsLandscapeWrap = forcePortrait && screenW > screenH

        if (needsLandscapeWrap) {
            // Rotation wrapper: an outer rect-sized FrameLayout (fills its rootLayout
            // slot and centres a 'pivot' child sized to the swapped ad rect). Rotating the
            // pivot by -90° makes the ad appear rotated in-place.
            val outer = FrameLayout(unityActivity).apply {
                setBackgroundColor(Color.BLACK)
            }
            // The pivot is sized with width and height swapped and centred in outer. Turning it
            // -90° about its centre makes it cover outer exactly. For example, a 800x400 rect
            // gives a 400x800 pivot that shows as 800x400.
            val pivot = FrameLayout(unityActivity).apply {
                rotation = -90f
                pivotX = adH / 2f
                pivotY = adW / 2f
            }
            outer.addView(
                pivot,
                FrameLayout.LayoutParams(adH, adW, Gravity.CENTER),
            )
            // The ad fills the pivot, so its layout sees a tall portrait area.
            pivot.addView(nativeAdView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            rootLayout.addView(
                outer,
                FrameLayout.LayoutParams(adW, adH).apply {
                    leftMargin = adX
                    topMargin = adY
                },
            )
            // Kept so show/hide/bringToFront address the whole wrapper;
            // destroy() removes it from [rootLayout].
            rotatedOuterContainer = outer
        } else {
            rotatedOuterContainer = null
            rootLayout.addView(
                nativeAdView,
                FrameLayout.LayoutParams(adW, adH).apply {
                    leftMargin = adX
                    topMargin = adY
                },
            )
        }

        if (quitLayoutContainer != null) {
            // The quit bar's params must be MarginLayoutParams. The paddings are cut to whole
            // pixels.
            val params = quitLayoutContainer.layoutParams as ViewGroup.MarginLayoutParams
            params.marginEnd = nativeOverlay.paddingEnd.toInt()
            params.topMargin = nativeOverlay.paddingTop.toInt()
            quitLayoutContainer.layoutParams = params
        }
    }

    /**
     * Full screen size in pixels, used when [rootLayout] is not measured yet.
     */
    private fun realScreenSize(): Pair<Int, Int> {
        val windowManager: WindowManager = unityActivity.windowManager
        // Both paths give the full display size, system bars included. The older call is
        // deprecated from API 30 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds: Rect = windowManager.maximumWindowMetrics.bounds
            return bounds.width() to bounds.height()
        }
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels to metrics.heightPixels
    }

    override fun render(nativeAd: NativeAd) {
        // Media is shown only when the layout has a MediaView and the ad carries media content.
        val isMediaViewEnabled = mediaView != null && nativeAd.mediaContent != null

        // Set ad data to Ad View
        headlineView.text = nativeAd.headline
        bodyView?.text = nativeAd.body
        advertiserView?.text = nativeAd.advertiser
        callToActionView.text = nativeAd.callToAction

        // With no icon, the view is cleared and hidden, so a previous ad's icon never remains.
        nativeAd.icon?.drawable?.also {
            iconView.setImageDrawable(it)
            iconView.visibility = View.VISIBLE
        } ?: run {
            iconView.setImageDrawable(null)
            iconView.visibility = View.GONE
        }

        // This runs on every render, so a reused layout switches between the Fan and non-Fan
        // anchor.
        applyMediaTop(below = !nativeAd.isFan())

        if (isMediaViewEnabled) {
            mediaView?.setMediaContent(nativeAd.mediaContent)
            mediaView?.visibility = View.VISIBLE
        } else {
            mediaView?.setMediaContent(null)
            mediaView?.visibility = View.GONE
        }

        /*
          Register view asset to the AdView
         */
        nativeAdView.headlineView = headlineView
        nativeAdView.bodyView = bodyView
        nativeAdView.advertiserView = advertiserView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.iconView = iconView
        // The media view is registered only when it shows content.
        nativeAdView.mediaView = if (isMediaViewEnabled) mediaView else null

        // Keep the quit bar on top
        quitLayoutContainer?.post {
            // This is posted so it runs after the view changes made in this render.
            quitLayoutContainer.bringToFront()
        }
    }

    /**
     * Constrain `mediaContainer` TOP *below* `quit_layout_container` when [below] is
     * true (non-Fan ads), and restore its original TOP anchor otherwise.
     * No-op when there is no `mediaContainer`.
     */
    private fun applyMediaTop(below: Boolean) {
        mediaContainer ?: return
        val params = mediaContainer.layoutParams as ConstraintLayout.LayoutParams
        if (below) {
            // The old TOP anchor is cleared first so the two TOP constraints never both apply.
            params.topToTop = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = R.id.quit_layout_container
        } else {
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            // This restores the anchor captured at construction, or UNSET if there was none.
            params.topToTop = mediaContainerOriginalTopToTop
        }
        mediaContainer.layoutParams = params
    }

    override fun getAdView(): NativeAdView {
        return nativeAdView
    }

    override fun destroy() {
        with(iconView) {
            setImageDrawable(null)
        }

        // Media is released and the ad destroyed before the view is detached from its parent.
        with(nativeAdView) {
            mediaView?.setMediaContent(null)
            clearFocusIfHeld()
            destroy()
            (parent as? ViewGroup)?.removeView(this)
            // In the rotated case the ad's parent is the pivot, so the wrapper has to be removed
            // from rootLayout separately.
            rotatedOuterContainer?.let { rootLayout.removeView(it) }
            removeAllViews()
        }
    }

    override fun show() {
        // The root is raised first, then the wrapper, the ad and the quit bar, so each one ends up
        // above the last.
        rootLayout.bringToFront()
        // When the rotation wrapper is active it is brought to front and shown
        // together with the ad view.
        rotatedOuterContainer?.bringToFront()
        nativeAdView.bringToFront()
        quitLayoutContainer?.bringToFront()
        // The ad stays invisible while its wrapper is GONE, so both are shown.
        rotatedOuterContainer?.visibility = View.VISIBLE
        nativeAdView.visibility = View.VISIBLE
    }

    override fun hide() {
        nativeAdView.visibility = View.GONE
        // Hiding the wrapper too means its black background does not stay on screen.
        rotatedOuterContainer?.visibility = View.GONE
    }
}
