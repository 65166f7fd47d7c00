/*
 * Builds a close button inside the native ad view and sizes it from scale factors shared by every
 * instance. Construction inflates the quit layout into the ad view's container. onShow applies the
 * current scales, dims and disables the button, and starts a fresh OnShowCountDownTimer that is
 * given this instance. destroy cancels that timer and then tears down the inflated views. Any
 * scale set through the companion setters takes effect at the next onShow.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

open class NativeClose(
    internal val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView,
    private val timeClose: Int = 3
) : IQuitMethod {
    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50f
        private const val BASE_QUIT_BUTTON_SIZE_DP = 30f

        private var quitButtonScale: Float = 1f
        /**
         * Multiplies the box size in pixels rather than a dp base, so the circle tracks the box.
         * For example, with scale 1 and density 2 the box is 100 px and the circle is 180 px.
         */
        private var quitButtonImage2Scale: Float = 1.8f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) {
            quitButtonImage2Scale = scale
        }
    }

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater

    private val quitLayoutContainer =
        nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)

    private val quitLayout: ConstraintLayout =
        layoutInflater.inflate(R.layout.quit_now, quitLayoutContainer) as ConstraintLayout

    private val boxClose: ConstraintLayout = quitLayout.findViewById(R.id.box_close)
    internal val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonImage2: ImageButton = quitLayout.findViewById(R.id.quit_button_img2)

    private var quitCountDownTimer: CountDownTimer? = null

    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density

        // Box close
        val boxCloseSizePx = (BASE_BOX_CLOSE_SIZE_DP * quitButtonScale * density).toInt()
        // The params are assigned back rather than only mutated, so the view requests a new layout
        // with the new size.
        boxClose.layoutParams = boxClose.layoutParams.apply {
            width = boxCloseSizePx
            height = boxCloseSizePx
        }

        // Quit button
        val quitButtonSizePx = (BASE_QUIT_BUTTON_SIZE_DP * quitButtonScale * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply {
            width = quitButtonSizePx
            height = quitButtonSizePx
        }

        // Circle image
        val image2SizePx = (boxCloseSizePx * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply {
            width = image2SizePx
            height = image2SizePx
        }
    }

    override fun onShow() {
        applyButtonScale()

        // Nothing in this class makes the button clickable again.
        quitButton.isClickable = false
        quitButton.alpha = 0.5f

        // Multiplying by a Long keeps large timeClose values from overflowing Int; the default of
        // 3 gives 3000 ms.
        val timeInMilliSeconds = timeClose * 1000L
        // Cancels any earlier timer so that calling onShow twice never leaves two timers running.
        quitCountDownTimer?.cancel()
        quitCountDownTimer = OnShowCountDownTimer(timeInMilliSeconds, this).start()
    }

    override fun destroy() {
        // Cancelled before teardown so no timer callback runs against removed views.
        quitCountDownTimer?.cancel()
        quitCountDownTimer = null

        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }
}
