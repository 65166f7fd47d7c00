/*
 * Shows a close control inside a native ad view over the Unity activity. The control stays hidden
 * until a countdown ends, then hides the overlay when tapped. On construction it inflates the quit
 * layout into the ad's container. onShow sizes the button, queues its placement, hides it and
 * starts a timer of timeClose seconds plus a 2-second delay. Each tick updates the label, and
 * onFinish unlocks the button; onPause stops the timer and later resumes it from the saved time.
 * Position and scale live in the companion object, so all instances share them, and each placement
 * flips the side used next.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer

/**
 * The overlay is used only by the click listener that applyUnlockedState sets, to hide itself.
 */
class InterClose(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView,
    private val timeClose: Int = 3
) : IQuitMethod {

    companion object {
        private const val BASE_QUIT_BUTTON_IMAGE_SIZE_DP = 126.0f
        private const val BASE_QUIT_BUTTON_SIZE_DP = 48.0f

        /**
         * Shared by every instance; updateButtonPosition lays out at this side and then toggles
         * it, so successive placements alternate corners, starting at top right.
         */
        private var currentPosition: CloseButtonPosition = CloseButtonPosition.TOP_RIGHT
        /**
         * Multiplies both dp bases, so 1.0 gives a 48 dp button and a 126 dp image; it is read on
         * each applyButtonScale call, so it only affects sizing done after it is set.
         */
        private var quitButtonScale = 1.0f

        /**
         * JvmStatic exposes this as a static method on InterClose for Java callers.
         */
        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }
    }

    /**
     * Read once at construction, so an instance can only be built while Unity has a current
     * activity.
     */
    private val unityActivity: Activity = UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater = unityActivity.layoutInflater
    private val quitLayoutContainer = nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)
    /**
     * The layout is inflated into the ad view's quit_layout_container, and the child views below
     * are looked up through this result.
     */
    private val quitLayout = layoutInflater.inflate(R.layout.quit_inter, quitLayoutContainer) as ConstraintLayout
    private val quitButton: ImageButton = quitLayout.findViewById(R.id.quit_button)
    private val quitButtonImage: ImageButton = quitLayout.findViewById(R.id.quit_button_img)
    private val timeCountTextView: TextView = quitLayout.findViewById(R.id.time_count_text_view)
    private val closeBar: ConstraintLayout = quitLayout.findViewById(R.id.close_bar)
    /**
     * Extra time added to the countdown, during which the button stays unclickable; the tick
     * formula subtracts it, so the label reaches zero before this delay starts.
     */
    private val timeDelayButtonActive = 2000L

    private var quitCountDownTimer: CountDownTimer? = null
    /**
     * Saved on each tick so onPause(false) can resume; zero means the control is unlocked or the
     * timer never started, and then no resume happens.
     */
    private var remainingCountDownMillis: Long = 0L

    // Sizes the close button and its image from the dp bases and the shared scale
    private fun applyButtonScale() {
        // Density turns dp into px; for example, scale 1.0 at density 2.0 gives a 96 px button and
        // a 252 px image, and toInt drops any fraction.
        val density = unityActivity.resources.displayMetrics.density
        val buttonSize = (quitButtonScale * BASE_QUIT_BUTTON_SIZE_DP * density).toInt()
        val buttonLayoutParams = quitButton.layoutParams
        buttonLayoutParams.width = buttonSize
        buttonLayoutParams.height = buttonSize
        quitButton.layoutParams = buttonLayoutParams
        val imageSize = (quitButtonScale * BASE_QUIT_BUTTON_IMAGE_SIZE_DP * density).toInt()
        val imageLayoutParams = quitButtonImage.layoutParams
        imageLayoutParams.width = imageSize
        imageLayoutParams.height = imageSize
        quitButtonImage.layoutParams = imageLayoutParams
    }

    override fun onShow() {
        applyButtonScale()
        // Posted to the button's queue so placement runs after the size changes above, not in the
        // middle of them.
        quitButton.post { updateButtonPosition() }

        // The button starts hidden and inert; in this class only applyUnlockedState enables it
        // again.
        quitButton.isClickable = false
        quitButton.alpha = 0.0f
        quitButtonImage.alpha = 0.0f
        // For example, timeClose 3 gives a 5000 ms timer: three counted seconds, then two seconds
        // in the faded state.
        startCountDown(timeClose * 1000L + timeDelayButtonActive)
    }

    private fun startCountDown(millis: Long) {
        // Cancels any earlier timer so two never tick at once, for example when onPause resumes.
        quitCountDownTimer?.cancel()
        remainingCountDownMillis = millis
        quitCountDownTimer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                remainingCountDownMillis = millisUntilFinished
                // For example, 4990 ms left gives 3; 1990 ms left gives 0 (floorDiv rounds down),
                // which shows the faded button while it is still unclickable.
                val seconds = Math.floorDiv(millisUntilFinished - timeDelayButtonActive, 1000L) + 1
                if (seconds > 0) {
                    timeCountTextView.text = "Close ad in $seconds sec"
                } else {
                    // Faded look for the delay period; the button stays unclickable until
                    // onFinish.
                    quitButton.alpha = 0.2f
                    quitButtonImage.alpha = 0.1f
                    timeCountTextView.text = "Close ad"
                }
            }

            override fun onFinish() {
                applyUnlockedState()
            }
        }.apply { start() }
    }

    private fun applyUnlockedState() {
        // Zero tells onPause there is nothing to resume.
        remainingCountDownMillis = 0L
        timeCountTextView.text = "Close ad"
        quitButton.isClickable = true
        quitButton.alpha = 1.0f
        quitButtonImage.alpha = 1.0f
        // Only this listener closes the overlay, and the clickable flag set above doubles as the
        // unlock state that isUnlocked reports.
        quitButton.setOnClickListener { nativeOverlay.hide() }
    }

    override fun isUnlocked(): Boolean = quitButton.isClickable

    /**
     * Same sizing and placement as onShow, but it goes straight to the unlocked state with no
     * timer.
     */
    override fun showUnlocked() {
        applyButtonScale()
        quitButton.post { updateButtonPosition() }
        applyUnlockedState()
    }

    /**
     * A pause keeps the value saved at the last tick, so the resumed time can be up to a second
     * longer than what was left; for example, a pause 300 ms after a tick at 4000 resumes from
     * 4000.
     */
    override fun onPause(pause: Boolean) {
        if (pause) {
            quitCountDownTimer?.cancel()
        } else if (remainingCountDownMillis > 0L) {
            // After unlocking, the saved time is 0, so resuming starts no new timer.
            startCountDown(remainingCountDownMillis)
        }
    }

    private fun updateButtonPosition() {
        // Clone copies the current constraints of quitLayout's children, so only the cleared and
        // reconnected sides change.
        val constraintSet = ConstraintSet()
        constraintSet.clone(quitLayout)

        val quitButtonImgLayoutParams = quitButtonImage.layoutParams as ConstraintLayout.LayoutParams
        val quitButtonLayoutParams = quitButton.layoutParams as ConstraintLayout.LayoutParams
        val closeBarLayoutParams = closeBar.layoutParams as ConstraintLayout.LayoutParams

        // Clear any existing constraints that might interfere
        constraintSet.clear(R.id.quit_button, ConstraintSet.START)
        constraintSet.clear(R.id.quit_button, ConstraintSet.END)
        constraintSet.clear(R.id.close_bar, ConstraintSet.END)
        constraintSet.clear(R.id.close_bar, ConstraintSet.START)
        constraintSet.clear(R.id.quit_button_img, ConstraintSet.START)
        constraintSet.clear(R.id.quit_button_img, ConstraintSet.END)
        // applyTo takes the button's params from the set, so its centring on the image goes there too.
        constraintSet.connect(R.id.quit_button, ConstraintSet.START, R.id.quit_button_img, ConstraintSet.START, 0)
        constraintSet.connect(R.id.quit_button, ConstraintSet.END, R.id.quit_button_img, ConstraintSet.END, 0)

        // Reset all margins to 0
        quitButtonImgLayoutParams.marginStart = 0
        quitButtonImgLayoutParams.marginEnd = 0
        closeBarLayoutParams.marginStart = 0
        closeBarLayoutParams.marginEnd = 0

        when (currentPosition) {
            CloseButtonPosition.TOP_LEFT -> {
                // The 0 target is ConstraintSet.PARENT_ID, and connect margins such as the 10
                // below are in pixels.
                constraintSet.connect(R.id.quit_button_img, ConstraintSet.START, 0, ConstraintSet.START, 0)
                constraintSet.connect(R.id.close_bar, ConstraintSet.START, R.id.quit_button_img, ConstraintSet.END, 10)
                // The live params get the same constraints as the set, so both agree whichever is
                // applied last.
                quitButtonImgLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                quitButtonImgLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                quitButtonLayoutParams.startToStart = R.id.quit_button_img
                quitButtonLayoutParams.endToEnd = R.id.quit_button_img
                closeBarLayoutParams.startToEnd = R.id.quit_button_img
                closeBarLayoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
                closeBarLayoutParams.marginStart = 10
                timeCountTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }
            CloseButtonPosition.TOP_RIGHT -> {
                constraintSet.connect(R.id.quit_button_img, ConstraintSet.END, 0, ConstraintSet.END, 0)
                constraintSet.connect(R.id.close_bar, ConstraintSet.END, R.id.quit_button_img, ConstraintSet.START, 10)
                quitButtonImgLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                quitButtonImgLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                quitButtonLayoutParams.startToStart = R.id.quit_button_img
                quitButtonLayoutParams.endToEnd = R.id.quit_button_img
                closeBarLayoutParams.endToStart = R.id.quit_button_img
                closeBarLayoutParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
                closeBarLayoutParams.marginEnd = 10
                timeCountTextView.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            }
        }

        quitButtonImage.layoutParams = quitButtonImgLayoutParams
        closeBar.layoutParams = closeBarLayoutParams
        quitButton.layoutParams = quitButtonLayoutParams

        // Runs after the param writes, so the set's constraints are the final ones on the
        // children.
        constraintSet.applyTo(quitLayout)

        // Adjust the container position (quitLayoutContainer) when changing constraints
        val parent = quitLayoutContainer.parent as? ConstraintLayout
        // The container is moved only when its parent is a ConstraintLayout; otherwise its place
        // is left to that parent.
        if (parent != null) {
            val containerLayoutParams = quitLayoutContainer.layoutParams as ConstraintLayout.LayoutParams
            when (currentPosition) {
                CloseButtonPosition.TOP_LEFT -> {
                    containerLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    containerLayoutParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
                }
                CloseButtonPosition.TOP_RIGHT -> {
                    containerLayoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET
                    containerLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                }
            }
            quitLayoutContainer.layoutParams = containerLayoutParams
        }

        // Trigger a layout pass at both the layout and container
        quitLayout.requestLayout()
        quitLayout.invalidate()
        quitLayoutContainer.requestLayout()
        quitLayoutContainer.invalidate()
        // Flips the shared side after layout, so the next placement by any instance uses the other
        // corner.
        togglePosition()
    }

    private fun togglePosition() {
        currentPosition =
            if (currentPosition == CloseButtonPosition.TOP_LEFT) CloseButtonPosition.TOP_RIGHT
            else CloseButtonPosition.TOP_LEFT
    }

    override fun destroy() {
        // The timer is stopped before the views are detached, so no tick touches them after
        // removal.
        quitCountDownTimer?.cancel()
        quitCountDownTimer = null
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }
}
