/*
 * Shows a quit panel inside a native ad view and keeps its quit button locked behind a two-stage
 * loading bar before the user may close the overlay. Each onShow sizes the buttons and places the
 * close box and the store button on opposite edges. It then flips the side for the next show and
 * runs a 3000 ms fill followed by a 2000 ms fill. The end of the second fill unlocks the button,
 * whose click calls hide on the overlay. showUnlocked skips the wait, onPause pauses or resumes
 * the running fill, and destroy sets a flag that stops a pending fill from starting.
 */
package com.telmetro.jnativeads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.random.Random

class InterClose3(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView
) : IQuitMethod {

    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater
    private val quitLayoutContainer: ConstraintLayout = nativeAdView.findViewById(R.id.quit_layout_container)
    /**
     * With a root given, inflate attaches the layout to the container and returns the container
     * itself, so the lookups below search the whole container.
     */
    private val quitLayout: ConstraintLayout =
        layoutInflater.inflate(R.layout.quit_inter3, quitLayoutContainer) as ConstraintLayout

    private val boxClose: ConstraintLayout = quitLayout.findViewById(R.id.box_close)
    private val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonImage: ImageButton = quitLayout.findViewById(R.id.quit_button_img)
    private val quitButtonImage2: ImageButton = quitLayout.findViewById(R.id.quit_button_img2)
    private val openStoreButton: View = quitLayout.findViewById(R.id.open_store_button)

    private val loadingFill1: View = quitLayout.findViewById(R.id.loading_fill_1)
    private val loadingFill2: View = quitLayout.findViewById(R.id.loading_fill_2)

    /**
     * Picked at random once per instance and toggled on every show, so successive shows alternate
     * sides.
     */
    private var openStoreOnRight: Boolean = Random.nextBoolean()
    /**
     * Holds the fill in progress so onPause and stopFillAnimator can reach it; null when none is
     * tracked.
     */
    private var currentFillAnimator: ValueAnimator? = null
    /**
     * Set only by destroy and read by the block posted in onShow.
     */
    private var isDestroyed = false

    /**
     * The box size is 50 dp × quitButtonScale × density, so a scale of 1.2 at density 2 gives 120
     * px. The circle image is that pixel size × quitButtonImage2Scale, so a 100 px box with the
     * default 1.8 gives 180 px.
     */
    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density
        val boxCloseSizePx = (BASE_BOX_CLOSE_SIZE_DP * quitButtonScale * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply { width = boxCloseSizePx; height = boxCloseSizePx }
        // Only the fan-ad button follows the configured scale
        val quitButtonDp = if (nativeOverlay.isCurrentAdFan()) quitButtonScale * BASE_QUIT_BUTTON_SIZE_FAN_DP else QUIT_BUTTON_SIZE_NON_FAN_DP
        val quitButtonPx = (quitButtonDp * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply { width = quitButtonPx; height = quitButtonPx }
        val circleSizePx = (boxCloseSizePx * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply { width = circleSizePx; height = circleSizePx }
    }

    /**
     * Clears both horizontal anchors of each view before reconnecting, so a start and an end
     * anchor from the previous show never remain together. When the flag is true, the store button
     * sits at the end edge and the close box at the start.
     */
    private fun applySides(openStoreOnRight: Boolean) {
        val parent = boxClose.parent as ConstraintLayout
        val margin = (BOX_CLOSE_EDGE_MARGIN_DP * unityActivity.resources.displayMetrics.density).toInt()
        val constraintSet = ConstraintSet().apply { clone(parent) }

        constraintSet.clear(R.id.box_close, ConstraintSet.START)
        constraintSet.clear(R.id.box_close, ConstraintSet.END)
        constraintSet.clear(R.id.open_store_button, ConstraintSet.START)
        constraintSet.clear(R.id.open_store_button, ConstraintSet.END)

        if (openStoreOnRight) {
            constraintSet.connect(R.id.box_close, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
            constraintSet.connect(R.id.open_store_button, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
        } else {
            constraintSet.connect(R.id.box_close, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
            constraintSet.connect(R.id.open_store_button, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
        }

        constraintSet.applyTo(parent)
    }

    /**
     * Grows fillView from its left edge by animating scaleX from 0 to 1. Any earlier animator is
     * stopped first, so only one fill is tracked at a time.
     */
    private fun animateFill(fillView: View, durationMs: Long, onEnd: () -> Unit) {
        stopFillAnimator()
        fillView.pivotX = 0f
        fillView.scaleX = 0f
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener { fillView.scaleX = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
        currentFillAnimator = animator
    }

    /**
     * Listeners are removed before cancel because cancelling makes the animator dispatch
     * onAnimationEnd, which would otherwise run the stage callback and start stage two or unlock.
     */
    private fun stopFillAnimator() {
        currentFillAnimator?.apply {
            removeAllListeners()
            removeAllUpdateListeners()
            cancel()
        }
        currentFillAnimator = null
    }

    /**
     * Pauses only a running animator and resumes only a paused one, so repeated calls with the
     * same value have no further effect.
     */
    override fun onPause(pause: Boolean) {
        val animator = currentFillAnimator ?: return
        if (pause) {
            if (animator.isRunning) animator.pause()
        } else {
            if (animator.isPaused) animator.resume()
        }
    }

    override fun onShow() {
        applyButtonScale()
        applySides(openStoreOnRight)
        openStoreOnRight = !openStoreOnRight
        openStoreButton.isClickable = false

        // Locked look: close box hidden, quit button unclickable and dimmed to 0.2, and the circle
        // fully transparent until stage 1 ends.
        boxClose.visibility = View.INVISIBLE
        quitButton.isClickable = false
        quitButtonImage.alpha = 0.2f
        quitButtonImage2.alpha = 0f

        // Both bars start empty, so a repeated show restarts the fill from zero.
        loadingFill1.pivotX = 0f
        loadingFill1.scaleX = 0f
        loadingFill2.pivotX = 0f
        loadingFill2.scaleX = 0f

        // Posting defers the fill until the view is laid out. The checks cover a destroy() or a
        // showUnlocked() that runs before the posted block.
        loadingFill1.post {
            if (isDestroyed || isUnlocked()) return@post
            animateFill(loadingFill1, LOADING_STAGE_1_MS) {
                // Stage 1 done: reveal box_close and run stage 2 before unlocking
                boxClose.visibility = View.VISIBLE
                quitButtonImage2.alpha = 0.2f
                animateFill(loadingFill2, LOADING_STAGE_2_MS) {
                    applyUnlockedState()
                }
            }
        }
    }

    private fun applyUnlockedState() {
        quitButtonImage.alpha = 1f
        quitButtonImage2.alpha = 0.5f
        boxClose.visibility = View.VISIBLE
        quitButton.isClickable = true
        quitButton.setOnClickListener { nativeOverlay.hide() }
    }

    /**
     * applyUnlockedState is the only place that sets this flag to true, and onShow sets it to
     * false.
     */
    override fun isUnlocked(): Boolean = quitButton.isClickable

    /**
     * Repeats onShow's layout steps but cancels any running fill, draws both bars full and unlocks
     * at once.
     */
    override fun showUnlocked() {
        stopFillAnimator()
        applyButtonScale()
        applySides(openStoreOnRight)
        openStoreOnRight = !openStoreOnRight
        openStoreButton.isClickable = false

        loadingFill1.pivotX = 0f
        loadingFill1.scaleX = 1f
        loadingFill2.pivotX = 0f
        loadingFill2.scaleX = 1f

        applyUnlockedState()
    }

    override fun destroy() {
        // Set before anything else so that a block still pending from onShow returns without
        // starting a fill.
        isDestroyed = true
        stopFillAnimator()
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }

    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50f
        private const val BASE_QUIT_BUTTON_SIZE_FAN_DP = 30f
        private const val QUIT_BUTTON_SIZE_NON_FAN_DP = 15f
        private const val BOX_CLOSE_EDGE_MARGIN_DP = 10f
        private const val LOADING_STAGE_1_MS = 3000L
        private const val LOADING_STAGE_2_MS = 2000L

        /**
         * Companion state, so values set through the static setters reach every instance on its
         * next applyButtonScale call.
         */
        private var quitButtonScale = 1f
        private var quitButtonImage2Scale = 1.8f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) { quitButtonScale = scale }
        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) { quitButtonImage2Scale = scale }
    }
}
