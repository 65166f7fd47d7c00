/*
 * Drives the overlay through a full run in order: queue two ads, load, poll until ready, show in a
 * rect, draw the window into a PNG, tap the close twice, then print every message sent to Unity.
 * The private queue gives each ad one colour for both icon and media.
 */
package com.telmetro.jnativeads

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.StandInAdServer
import com.google.android.gms.ads.nativead.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.unity3d.player.UnityPlayer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Plays the Unity game's part: loads two slots of stand-in ads, shows them, saves the screen to
 * target/unity-host-example.png, closes through both ads and prints what Unity was sent.
 * Run: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class UnityHostExample {
    @Test
    fun playUnitysPart() {
        val activity = startHost()
        // The ads are answered 200 ms and 600 ms after their loads, with paid values of 1500 and
        // 2500 micros.
        queue("ca-app-pub-100/1", "Castle Run", Color.rgb(255, 143, 0), 1_500L, 200L)
        queue("ca-app-pub-100/2", "Puzzle Garden", Color.rgb(0, 137, 123), 2_500L, 600L)

        // The last argument is the game object that receives each message, as the printed lines
        // show.
        val overlay = UnityNativeOverlay(
            """{"slots": [{"high": "ca-app-pub-100/1"}, {"high": "ca-app-pub-100/2"}]}""",
            "native_landscape_2",
            "NativeAdsManager",
        )
        overlay.load()
        while (!overlay.isReady()) idle(100)
        // The extra second gives the second ad more time to arrive before show.
        idle(1_000)
        overlay.show(40f, 20f, 560f, 320f, 0f, 0f)
        idle(2_000)

        val decor = activity.window.decorView
        // NATIVE graphics mode renders real pixels, so the bitmap holds what the window draws at
        // the size the 640 by 360 dp, mdpi qualifier gives.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/unity-host-example.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.path}")

        // The close unlocks 5 s after each ad is shown.
        repeat(2) {
            // Waiting 5.1 s rather than 5 s leaves a margin past the unlock, and the second tap
            // closes the last ad.
            idle(5_100)
            tap(activity.findViewById(R.id.quit_button))
        }
        idle(100)
        UnityPlayer.messages.forEach { println("${it.gameObject}.${it.method}(\"${it.message}\")") }
    }

    private fun queue(unitId: String, headline: String, color: Int, valueMicros: Long, delayMs: Long) {
        val ad = NativeAd(
            headline = headline,
            body = "$headline: a stand-in ad queued by the example.",
            advertiser = "Example Studio",
            callToAction = "Install",
            icon = NativeAd.Image(ColorDrawable(color)),
            mediaContent = MediaContent(ColorDrawable(color)),
        )
        StandInAdServer.queue(unitId, ad, AdValue(valueMicros, "USD", 1), delayMs)
    }
}
