/*
 * Places an inflated native ad view inside the Unity root layout at the overlay rectangle and
 * fills it with a NativeAd's text and icon. The constructor attaches the view and sets the quit
 * bar margins; render() may then be called for each ad, and show() and hide() only change stacking
 * order and visibility. Only headline, body, advertiser, call-to-action and icon are registered;
 * no media view is bound. destroy() detaches and clears the view, after which the instance is not
 * reused.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.util.Log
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
 * Fan native admob layout
 */
class LayoutFan(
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
) : ILayout {
    protected val unityActivity: Activity = UnityPlayer.currentActivity
    protected val nativeAdView = unityActivity.layoutInflater.inflate(layoutId, null, false) as NativeAdView
    protected val headlineView: TextView = nativeAdView.findViewById(R.id.ad_headline)
    protected val bodyView: TextView? = nativeAdView.findViewById(R.id.ad_body)
    protected val advertiserView: TextView? = nativeAdView.findViewById(R.id.ad_advertiser)
    protected val callToActionView: Button = nativeAdView.findViewById(R.id.ad_call_to_action)
    protected val iconView: ImageView = nativeAdView.findViewById(R.id.ad_app_icon)
    /**
     * Optional: when the layout has no quit bar, the margin and bring-to-front steps are skipped.
     */
    private val quitLayoutContainer: ConstraintLayout? = nativeAdView.findViewById(R.id.quit_layout_container)

    init {
        // Set ad view position
        rootLayout.addView(
            nativeAdView,
            FrameLayout.LayoutParams(
                nativeOverlay.width.toInt(),
                nativeOverlay.height.toInt(),
            ).apply {
                // Overlay values are truncated by toInt() and used as given, so x = 12.7 gives
                // leftMargin 12.
                leftMargin = nativeOverlay.x.toInt()
                topMargin = nativeOverlay.y.toInt()
            },
        )

        if (quitLayoutContainer != null) {
            // The cast requires the quit bar's parent in the inflated layout to be a
            // ConstraintLayout.
            val params = quitLayoutContainer.layoutParams as ConstraintLayout.LayoutParams
            params.marginEnd = nativeOverlay.paddingEnd.toInt()
            params.topMargin = nativeOverlay.paddingTop.toInt()
            quitLayoutContainer.layoutParams = params
        }
    }

    override fun render(nativeAd: NativeAd) {
        Log.d("LayoutFan", "render() nativeAd")

        // Set ad data to Ad View
        headlineView.text = nativeAd.headline
        bodyView?.text = nativeAd.body
        advertiserView?.text = nativeAd.advertiser
        callToActionView.text = nativeAd.callToAction

        nativeAd.icon?.drawable?.also {
            iconView.setImageDrawable(it)
            iconView.visibility = View.VISIBLE
        } ?: run {
            // Clearing the drawable stops a previous ad's icon from staying visible when render()
            // is called again.
            iconView.setImageDrawable(null)
            iconView.visibility = View.GONE
        }

        /*
          Register view asset to the AdView
         */
        nativeAdView.headlineView = headlineView
        // Nullable views are registered as null when the layout lacks them.
        nativeAdView.bodyView = bodyView
        nativeAdView.advertiserView = advertiserView
        nativeAdView.callToActionView = callToActionView
        nativeAdView.iconView = iconView

        // Keep the quit bar on top
        quitLayoutContainer?.post {
            // Posted so the bar is raised after the view changes made above are processed.
            quitLayoutContainer.bringToFront()
        }
    }

    override fun getAdView(): NativeAdView {
        return nativeAdView
    }

    override fun destroy() {
        with(iconView) {
            setImageDrawable(null)
        }

        with(nativeAdView) {
            // Inside with(), this is NativeAdView's own mediaView, which this class never sets.
            mediaView?.setMediaContent(null)
            clearFocusIfHeld()
            // Resolves to NativeAdView.destroy(), not this class's destroy(), because the with()
            // receiver is innermost.
            destroy()
            rootLayout.removeView(this)
            removeAllViews()
        }
    }

    override fun show() {
        // Order matters: root first, then the ad, then the quit bar, so the bar ends up topmost.
        rootLayout.bringToFront()
        nativeAdView.bringToFront()
        quitLayoutContainer?.bringToFront()
        nativeAdView.visibility = View.VISIBLE
    }

    override fun hide() {
        nativeAdView.visibility = View.GONE
    }
}
