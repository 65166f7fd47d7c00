/*
 * Shows a close control inside the native ad's quit container. For the first five seconds the
 * control is hidden and cannot be clicked, while one segment of a loading bar fills; after that a
 * close box appears and the quit button becomes active. The overlay sets the sequence length and
 * active slot, then calls onShow. onShow sizes the buttons, resets the bar and starts the timer,
 * whose onFinish unlocks the button. onPause keeps the timer and animator in step with
 * remainingCountDownMillis. A quit click goes to the overlay's onQuitRequested, and destroy
 * cancels the timer and animator and removes the layout.
 */
package com.telmetro.jnativeads

import android.animation.ValueAnimator
import android.app.Activity
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import kotlin.random.Random

class InterClose2(
    private val nativeOverlay: UnityNativeOverlay,
    private val nativeAdView: NativeAdView
) : IQuitMethod {

    private val unityActivity: Activity =
        UnityPlayer.currentActivity
    private val layoutInflater: LayoutInflater =
        unityActivity.layoutInflater
    private val quitLayoutContainer =
        nativeAdView.findViewById<ConstraintLayout>(R.id.quit_layout_container)
    private val quitLayout =
        layoutInflater.inflate(
            R.layout.quit_inter2,
            quitLayoutContainer
        ) as ConstraintLayout

    private val quitButton: ImageButton =
        quitLayout.findViewById(R.id.quit_button)

    internal val quitButtonImage: ImageButton =
        quitLayout.findViewById(R.id.quit_button_img)

    internal val quitButtonImage2: ImageButton =
        quitLayout.findViewById(R.id.quit_button_img2)

    internal val boxClose: ConstraintLayout =
        quitLayout.findViewById(R.id.box_close)

    /**
     * Starting side is random. randomizeBoxClosePosition flips it after each use, so successive
     * first-slot shows swap sides.
     */
    private var boxOnRight: Boolean = Random.nextBoolean()

    private val loadingBarRow: View = quitLayout.findViewById(R.id.loading_bar_row)
    private val loadingTrack2: View = quitLayout.findViewById(R.id.loading_track_2)
    private val loadingTrack3: View = quitLayout.findViewById(R.id.loading_track_3)
    /**
     * Slot numbers are 1-based, so slot n drives the fill at index n-1.
     */
    private val loadingFills = listOf(
        quitLayout.findViewById<View>(R.id.loading_fill_1),
        quitLayout.findViewById<View>(R.id.loading_fill_2),
        quitLayout.findViewById<View>(R.id.loading_fill_3)
    )

    private var currentAdIndexInSequence = 1
    private var totalAdsInSequence = 1

    private var quitCountDownTimer: CountDownTimer? = null
    private var segmentFillAnimator: ValueAnimator? = null
    /**
     * Zero means already unlocked or never started, and onPause then does not restart a timer.
     */
    internal var remainingCountDownMillis: Long = 0

    /**
     * A pause stops the countdown and the segment fill; a resume goes on from what remained.
     */
    override fun onPause(isPaused: Boolean) {
        if (isPaused) {
            quitCountDownTimer?.cancel()
            // Pausing the animator keeps its fraction, so resume continues the same segment
            // instead of restarting from empty.
            segmentFillAnimator?.pause()
        } else if (remainingCountDownMillis > 0) {
            // A fresh timer runs only for the time that was left. Because ticks come every 100 ms,
            // this value can lag by up to one tick, so a resume may add back a little time.
            startCountDown(remainingCountDownMillis)
            segmentFillAnimator?.resume()
        }
    }

    fun setTotalAdsInSequence(totalAds: Int) {
        totalAdsInSequence = totalAds
    }

    fun setActiveSlot(activeSlot: Int) {
        currentAdIndexInSequence = activeSlot
    }

    /**
     * When the count grows, fills after the active slot are emptied. Example: slot 1 with the
     * count going from 1 to 3 empties indexes 1 and 2 and leaves the active fill alone. When the
     * count shrinks, only track visibility changes.
     */
    fun refreshSequenceLength(totalAds: Int) {
        if (totalAds == totalAdsInSequence) return

        val hasIncreased = totalAds > totalAdsInSequence
        totalAdsInSequence = totalAds
        configureSegmentVisibility()

        if (hasIncreased) {
            for (index in currentAdIndexInSequence until totalAdsInSequence) {
                loadingFills.getOrNull(index)?.apply {
                    pivotX = 0f
                    scaleX = 0f
                }
            }
        }
    }

    /**
     * Track 1 is always shown. A count of 2 shows track 2 and hides track 3.
     */
    private fun configureSegmentVisibility() {
        loadingTrack2.visibility = if (totalAdsInSequence >= 2) View.VISIBLE else View.GONE
        loadingTrack3.visibility = if (totalAdsInSequence >= 3) View.VISIBLE else View.GONE
    }

    private fun animateCurrentSegment() {
        segmentFillAnimator?.cancel()
        configureSegmentVisibility()

        repeat(totalAdsInSequence) { index ->
            loadingFills[index].apply {
                pivotX = 0f
                // Example for slot 2 of 3: index 0 is set full, and indexes 1 and 2 are set empty
                // before index 1 animates.
                scaleX = if (index < currentAdIndexInSequence - 1) 1f else 0f
            }
        }

        // A slot of 0 or one past the fills gives no active fill, so nothing animates. The 5000 ms
        // duration matches the countdown in onShow.
        val activeFill = loadingFills.getOrNull(currentAdIndexInSequence - 1) ?: return
        segmentFillAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 5000L
            addUpdateListener {
                activeFill.scaleX = it.animatedValue as Float
            }
            start()
        }
    }

    private fun randomizeBoxClosePosition() {
        // Applies the stored side first, then flips it for the next call.
        applySides(boxOnRight)
        boxOnRight = !boxOnRight
    }

    /**
     * Both horizontal constraints are cleared so that only one edge anchors the box. The 10 dp
     * margin becomes 20 px at density 2.0.
     */
    private fun applySides(right: Boolean) {
        val parent = boxClose.parent as ConstraintLayout
        val margin =
            (10f * unityActivity.resources.displayMetrics.density).toInt()
        val set = ConstraintSet().apply { clone(parent) }
        set.clear(R.id.box_close, ConstraintSet.START)
        set.clear(R.id.box_close, ConstraintSet.END)
        if (right) {
            set.connect(R.id.box_close, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
        } else {
            set.connect(R.id.box_close, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
        }
        set.applyTo(parent)
    }

    companion object {
        private const val BASE_BOX_CLOSE_SIZE_DP = 50f
        private const val BASE_QUIT_BUTTON_SIZE_FAN_DP = 30f
        private const val QUIT_BUTTON_SIZE_NON_FAN_DP = 15f

        private var quitButtonScale = 1f
        private var quitButtonImage2Scale = 1.8f

        @JvmStatic
        fun setQuitButtonScale(scale: Float) {
            quitButtonScale = scale
        }

        @JvmStatic
        fun setQuitButtonCircleScale(scale: Float) {
            quitButtonImage2Scale = scale
        }
    }

    /**
     * Example with scale 1.2 and density 3: the box is 180 px and the circle image is 180 × 1.8 =
     * 324 px. The quit button is 108 px for a FAN ad; otherwise it is 45 px, since the non-FAN
     * size ignores the scale.
     */
    private fun applyButtonScale() {
        val density = unityActivity.resources.displayMetrics.density
        val closeSizePx = ((BASE_BOX_CLOSE_SIZE_DP * quitButtonScale) * density).toInt()
        boxClose.layoutParams = boxClose.layoutParams.apply {
            width = closeSizePx
            height = closeSizePx
        }

        val quitButtonDp = if (nativeOverlay.isCurrentAdFan()) {
            BASE_QUIT_BUTTON_SIZE_FAN_DP * quitButtonScale
        } else {
            QUIT_BUTTON_SIZE_NON_FAN_DP
        }
        val quitButtonPx = (quitButtonDp * density).toInt()
        quitButton.layoutParams = quitButton.layoutParams.apply {
            width = quitButtonPx
            height = quitButtonPx
        }

        val image2SizePx = (closeSizePx * quitButtonImage2Scale).toInt()
        quitButtonImage2.layoutParams = quitButtonImage2.layoutParams.apply {
            width = image2SizePx
            height = image2SizePx
        }
    }

    /**
     * Clickability doubles as the unlock flag, and it is set only in applyUnlockedState and
     * cleared on show or hide.
     */
    override fun isUnlocked(): Boolean = quitButton.isClickable

    override fun onShow() {
        applyButtonScale()
        quitButton.isClickable = false
        quitButton.alpha = 0f
        quitButtonImage.alpha = 0f
        quitButtonImage2.alpha = 0f

        animateCurrentSegment()

        boxClose.visibility = View.INVISIBLE
        // Only the first slot can move the box, so later slots of a sequence keep the same side.
        if (currentAdIndexInSequence == 1) {
            randomizeBoxClosePosition()
        }
        startCountDown(5_000)
    }

    private fun startCountDown(ms: Long) {
        quitCountDownTimer?.cancel()
        remainingCountDownMillis = ms
        quitCountDownTimer = object : CountDownTimer(ms, 100L) {
            override fun onTick(millisUntilFinished: Long) {
                remainingCountDownMillis = millisUntilFinished
            }

            override fun onFinish() {
                applyUnlockedState()
            }
        }.also { it.start() }
    }

    /**
     * Setting the listener again on each unlock replaces the earlier listener, so one click makes
     * one quit request.
     */
    internal fun applyUnlockedState() {
        remainingCountDownMillis = 0
        quitButton.isClickable = true
        quitButton.alpha = 0.5f

        quitButtonImage.alpha = 1f
        quitButtonImage2.alpha = 0.5f

        quitButton.setOnClickListener {
            hideQuitButtonImmediately()
            nativeOverlay.onQuitRequested()
        }

        boxClose.visibility = View.VISIBLE
    }

    /**
     * Skips the countdown entirely and fills segments through the current slot, counting it as
     * done.
     */
    override fun showUnlocked() {
        applyButtonScale()
        quitCountDownTimer?.cancel()
        fillSegmentsThroughCurrent()
        applyUnlockedState()
    }

    /**
     * Unlike animateCurrentSegment, this includes the active slot: slot 2 of 3 gives indexes 0 and
     * 1 full and index 2 empty.
     */
    private fun fillSegmentsThroughCurrent() {
        segmentFillAnimator?.cancel()
        configureSegmentVisibility()
        repeat(totalAdsInSequence) { index ->
            loadingFills[index].pivotX = 0f
            loadingFills[index].scaleX = if (index < currentAdIndexInSequence) 1f else 0f
        }
    }

    private fun hideQuitButtonImmediately() {
        // With a sequence of one ad, the button stays visible and the timer keeps running.
        if (totalAdsInSequence <= 1) {
            return
        }

        quitCountDownTimer?.cancel()
        segmentFillAnimator?.cancel()

        quitButton.isClickable = false
        quitButton.alpha = 0f
        quitButtonImage.alpha = 0f
        quitButtonImage2.alpha = 0f
        boxClose.visibility = View.INVISIBLE
    }

    override fun onAdClicked() {
        hideQuitButtonImmediately()
    }

    /**
     * The timer and animator are cancelled before the references are dropped, so their callbacks
     * cannot touch views after removal.
     */
    override fun destroy() {
        quitCountDownTimer?.cancel()
        quitCountDownTimer = null
        segmentFillAnimator?.cancel()
        segmentFillAnimator = null
        quitLayout.clearFocusIfHeld()
        quitLayoutContainer.removeView(quitLayout)
        quitLayout.removeAllViews()
    }
}
