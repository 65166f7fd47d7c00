/*
 * Each run starts with startHost, which clears the message log and pauses Robolectric's
 * choreographer. nativeAd and queue then put ads on StandInAdServer, and spec builds the overlay's
 * JSON. idle and tap drive the main looper so that posted loads, frames and clicks run in order.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.StandInAdServer
import com.google.android.gms.ads.nativead.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.unity3d.player.UnityPlayer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

// Plays the Unity host's part for the tests and the example: an activity, stand-in ads and the
// main looper's clock.

private var unitCount = 0

/** Starts an activity as Unity's current one; frames follow the looper's clock from now on. */
fun startHost(): Activity {
    ShadowChoreographer.setPaused(true)
    // The list is static, so clearing it here keeps each run's checks to what was sent after this
    // call.
    UnityPlayer.messages.clear()
    return Robolectric.buildActivity(Activity::class.java).setup().get().also { UnityPlayer.currentActivity = it }
}

/** A new ad unit id, so that no test meets the pool entries of another. */
fun unitId() = "ca-app-pub-7/${++unitCount}"

/**
 * Body and advertiser come from the headline: nativeAd("Sale") has the body "Sale body". Passing
 * false for media or icon leaves that asset null.
 */
fun nativeAd(headline: String = "Headline", adapter: String? = null, media: Boolean = true, icon: Boolean = true) =
    NativeAd(
        headline = headline,
        body = "$headline body",
        advertiser = "$headline advertiser",
        callToAction = "Install",
        icon = if (icon) NativeAd.Image(ColorDrawable(Color.RED)) else null,
        mediaContent = if (media) MediaContent(ColorDrawable(Color.BLUE)) else null,
        responseInfo = ResponseInfo(adapter),
    )

fun queue(unitId: String, ad: NativeAd = nativeAd(), valueMicros: Long = 1_000L, delayMs: Long = 0L) =
    StandInAdServer.queue(unitId, ad, AdValue(valueMicros, "USD", 1), delayMs)

/** A JSON spec with one tier a slot; [extra] adds top-level keys, each after a comma. */
fun spec(vararg slots: String, extra: String = "") = """{"slots": [${slots.joinToString { """{"high": "$it"}""" }}]$extra}"""

/**
 * Moves the looper's clock on in steps shorter than a frame, so that animations follow it. A
 * pending layout holds posted work back until the next frame, 15 ms on.
 */
fun idle(ms: Long) {
    // For example, idle(25) runs two 10 ms steps and then one of 5 ms.
    repeat((ms / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms % 10))
}

/** A finger's tap: a locked (unclickable) button ignores it. */
fun tap(view: View) {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        // Both events sit at (1, 1), inside the view. View runs the click from a message it posts
        // on ACTION_UP, which the idle below lets run.
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0))
    }
    idle(50)
}

fun sentMethods() = UnityPlayer.messages.map { it.method }
