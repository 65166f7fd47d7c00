/*
 * A countdown that ticks each second but ignores ticks. When it finishes, it makes a NativeClose
 * quit button clickable and opaque, and a click on it hides that control's overlay.
 */
package com.telmetro.jnativeads

import android.os.CountDownTimer

/** Unlocks [nativeClose]'s quit button when the countdown ends; a click then hides the overlay. */
class OnShowCountDownTimer(
    millisInFuture: Long,
    private val nativeClose: NativeClose,
) : CountDownTimer(millisInFuture, 1000L) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        with(nativeClose.quitButton) {
            isClickable = true
            alpha = 1f
            setOnClickListener { nativeClose.nativeOverlay.hide() }
        }
    }
}
