/*
 * Runs native ads for a Unity game. load() parses the ad unit spec and starts filling slot 1 at
 * once; the other slots start after slot2WaitMs, or earlier as soon as slot 1 settles. show()
 * takes the first ready slot's ad from TieredAdPool and presents it with a layout and an
 * InterClose2 control, keeping every ready slot as the sequence. Each unlocked close steps to the
 * next slot until the sequence runs out; close() then releases the ad and refills every slot.
 * load, show, hide, onPause and destroy post their work to the UI thread, and delayed steps run on
 * a main-looper handler.
 */
package com.telmetro.jnativeads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.unity3d.player.UnityPlayer

/**
 * The class that the Unity game calls: it fills the ad slots described by [adUnitIds]
 * (see [AdUnitSpec]) and shows their ads one after another over the game view, in the layout
 * named [layoutName], with an [InterClose2] close control. Callbacks go to the GameObject
 * [unityObject] through `UnityPlayer.UnitySendMessage`.
 */
class UnityNativeOverlay(
    private val adUnitIds: String,
    private val layoutName: String,
    private val unityObject: String,
) : PooledAdOwner {
    /** The rect, in pixels, that a layout reads when it is created. */
    var x = 0f
        private set
    var y = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var paddingEnd = 0f
        private set
    var paddingTop = 0f
        private set

    /**
     * Read once at construction, so the overlay stays bound to the activity that was current then.
     */
    private val activity: Activity = UnityPlayer.currentActivity
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Full-screen container that init adds over the content view; every layout is placed in it,
     * and destroy detaches it.
     */
    private val rootLayout = FrameLayout(activity)
    private val adOptions = NativeAdOptions.Builder().build()

    private var spec: AdUnitSpec? = null
    /**
     * Holds at most one live SlotFill per 0-based slot; startFill cancels the old one before
     * replacing it.
     */
    private val fills = arrayOfNulls<SlotFill>(AdUnitSpec.MAX_SLOTS)
    private var loadStartMs = 0L
    /**
     * True when slot 1's latest fill settled without an ad; it lets isReady accept other slots
     * before slot1SlowMs has passed.
     */
    private var slot1Failed = false
    /**
     * Makes startOtherSlots run once per load, whether the timer or slot 1's settlement gets there
     * first.
     */
    private var otherSlotsStarted = false
    /**
     * Kept as a single instance so that removeCallbacks can cancel exactly the timer that load
     * posted.
     */
    private val startOtherSlotsTask = Runnable { startOtherSlots() }

    /** The ad on screen, the slots (0-based) of its sequence, and its place in that sequence. */
    private var currentAd: PooledAd? = null
    private val sequence = mutableListOf<Int>()
    private var position = 0
    private var layout: ILayout? = null
    private var quitMethod: InterClose2? = null

    init {
        // runOnUiThread runs at once on the UI thread and posts otherwise, because the view must
        // be attached on that thread.
        activity.runOnUiThread {
            activity.addContentView(
                rootLayout,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            )
        }
    }

    /**
     * On a parse error or an empty slot list, this returns before spec is set, so no fill starts.
     * Otherwise the clock and slot-1 flags reset, slots 2 and up are scheduled, and slot 1 fills
     * at once.
     */
    fun load() = activity.runOnUiThread {
        val parsed = AdUnitSpec.parse(adUnitIds)
        parsed.warnings.forEach { Log.w(TAG, it) }
        parsed.error?.let {
            Log.e(TAG, it)
            send("OnAdFailedToLoad", it)
            return@runOnUiThread
        }
        if (parsed.slots.isEmpty()) {
            Log.w(TAG, "No ad unit id given, nothing is loaded")
            return@runOnUiThread
        }
        spec = parsed
        // elapsedRealtime keeps counting through sleep, so slot1SlowMs is measured in real time
        // from this load.
        loadStartMs = SystemClock.elapsedRealtime()
        slot1Failed = false
        otherSlotsStarted = false
        handler.postDelayed(startOtherSlotsTask, parsed.slot2WaitMs)
        startFill(0)
    }

    /** Slot 1 holds an ad, or slot 1 is slow (failed, or still empty after slot1SlowMs) and any slot does. */
    fun isReady(): Boolean {
        // Example: with slot1SlowMs 7000 and slot 1 still loading, a filled slot 2 makes this true
        // only once 7000 ms have passed since load.
        val spec = spec ?: return false
        if (TieredAdPool.bestReadyTier(spec.slots[0]) >= 0) return true
        val slot1Slow = slot1Failed || SystemClock.elapsedRealtime() - loadStartMs >= spec.slot1SlowMs
        return slot1Slow && spec.slots.any { TieredAdPool.bestReadyTier(it) >= 0 }
    }

    fun show(x: Float, y: Float, width: Float, height: Float, paddingEnd: Float, paddingTop: Float) =
        activity.runOnUiThread {
            this.x = x
            this.y = y
            this.width = width
            this.height = height
            this.paddingEnd = paddingEnd
            this.paddingTop = paddingTop

            // Shown already: the same ad and sequence are laid out again at the new rect.
            currentAd?.let { ad ->
                val wasUnlocked = quitMethod?.isUnlocked() == true
                removeViews()
                present(ad, wasUnlocked)
                return@runOnUiThread
            }

            val spec = spec
            // 0-based indices of every slot that holds an ad, in slot order; unlike isReady, this
            // does not wait for slot 1. For example, slots 1 and 3 ready give [0, 2].
            val ready = spec?.slots?.indices?.filter { TieredAdPool.bestReadyTier(spec.slots[it]) >= 0 }.orEmpty()
            // Only the first ready slot's ad is taken now; the later slots are taken one by one in
            // onQuitRequested.
            val ad = ready.firstOrNull()?.let { TieredAdPool.take(spec!!.slots[it], this) }
            if (ad == null) {
                Log.w(TAG, "show(): no ad is ready")
                return@runOnUiThread
            }
            sequence.clear()
            sequence += ready
            position = 0
            present(ad, unlocked = false)
        }

    private fun present(ad: PooledAd, unlocked: Boolean) {
        // The layout resource is looked up by name on each presentation; an unknown name gives id
        // 0.
        val layoutId = activity.resources.getIdentifier(layoutName, "layout", activity.packageName)
        val layout = if (OverlayConfig.LAYOUT_BY_ADAPTER_ENABLED && ad.nativeAd.isFan()) {
            LayoutFan(this, layoutId, rootLayout)
        } else {
            Layout(this, layoutId, rootLayout, forcePortrait = layoutName == "native_portrait")
        }
        this.layout = layout
        bind(ad, layout)
        // A new control for each presentation; the sequence size and the 1-based active slot are
        // set before it is shown.
        quitMethod = InterClose2(this, layout.getAdView()).apply {
            setTotalAdsInSequence(sequence.size)
            setActiveSlot(position + 1)
            if (unlocked) showUnlocked() else onShow()
        }
        layout.show()
    }

    private fun bind(ad: PooledAd, layout: ILayout) {
        // isShown is set before render; AdPoolTest shows that a shown, unimpressed ad is offered
        // first again after release.
        currentAd = ad
        ad.isShown = true
        layout.render(ad.nativeAd)
        layout.getAdView().setNativeAd(ad.nativeAd)
    }

    /** The close control's unlocked close: the next ad of the sequence where it gives one, else hide. */
    fun onQuitRequested() {
        // The next ad is taken before any state changes. With no current ad, layout or next ad,
        // the overlay hides. Otherwise the current ad goes back to the pool and the next one
        // reuses the same layout and control. Example: with sequence [0, 2] at position 0, slot
        // 3's ad is bound, position becomes 1, and the control restarts on segment 2.
        val current = currentAd
        val layout = layout
        val spec = spec
        val next = sequence.getOrNull(position + 1)?.let { TieredAdPool.take(spec!!.slots[it], this) }
        if (current == null || layout == null || next == null) {
            hide()
            return
        }
        TieredAdPool.release(current)
        position++
        bind(next, layout)
        quitMethod?.apply {
            setActiveSlot(position + 1)
            onShow()
        }
    }

    /**
     * Hiding always refills every slot afterwards, unlike destroy.
     */
    fun hide() = activity.runOnUiThread { close(reload = true) }

    fun onPause(paused: Boolean) = activity.runOnUiThread { quitMethod?.onPause(paused) }

    /**
     * Pending timers and retries are dropped and all fills are cancelled first, so nothing
     * restarts after teardown. close then runs without reload, and detachOwner unhooks this
     * overlay from the pool's ads.
     */
    fun destroy() = activity.runOnUiThread {
        handler.removeCallbacksAndMessages(null)
        fills.forEach { it?.cancel() }
        fills.fill(null)
        close(reload = false)
        TieredAdPool.detachOwner(this)
        (rootLayout.parent as? ViewGroup)?.removeView(rootLayout)
    }

    fun isCurrentAdFan(): Boolean = currentAd?.nativeAd?.isFan() == true

    override fun onPooledAdImpression(ad: PooledAd) = send("OnAdImpression", ad.unitId)

    /**
     * Four comma-separated fields: value in micros, currency code, precision type, then unit id.
     */
    override fun onPooledAdPaid(ad: PooledAd, adValue: AdValue) =
        send("OnAdPaid", "${adValue.valueMicros},${adValue.currencyCode},${adValue.precisionType},${ad.unitId}")

    /**
     * Every click on an ad owned here is reported, but only a click on the ad on screen changes
     * state.
     */
    override fun onPooledAdClicked(ad: PooledAd) {
        send("OnAdClicked", ad.unitId)
        if (ad !== currentAd) return
        quitMethod?.onAdClicked()
        val slot = sequence[position]
        // The clicked ad's slot is refilled after CLICK_RELOAD_DELAY_MS.
        handler.postDelayed({ startFill(slot) }, OverlayConfig.CLICK_RELOAD_DELAY_MS)
        // With one ad, nothing more happens. In a sequence, the overlay advances if the next slot
        // is ready and hides otherwise. Each delayed step first checks that the same ad is still
        // on screen, so a manual close or advance cancels it.
        if (sequence.size <= 1) return
        val nextReady = sequence.getOrNull(position + 1)?.let { TieredAdPool.bestReadyTier(spec!!.slots[it]) >= 0 } == true
        if (nextReady) {
            handler.postDelayed({ if (currentAd === ad) onQuitRequested() }, OverlayConfig.MULTI_AD_CLICK_ADVANCE_FALLBACK_MS)
        } else {
            handler.postDelayed({ if (currentAd === ad) hide() }, OverlayConfig.MULTI_AD_CLICK_AUTO_CLOSE_DELAY_MS)
        }
    }

    private fun close(reload: Boolean) {
        // With no ad on screen this returns at once, so a repeated hide sends no second
        // OnAdClosed.
        val ad = currentAd ?: return
        removeViews()
        currentAd = null
        sequence.clear()
        TieredAdPool.release(ad)
        send("OnAdClosed", "")
        // Every slot is refilled, not only the ones that were shown.
        if (reload) spec?.slots?.indices?.forEach(::startFill)
    }

    private fun removeViews() {
        quitMethod?.destroy()
        quitMethod = null
        layout?.destroy()
        layout = null
    }

    private fun startOtherSlots() {
        // The timer is removed because slot 1's settlement can run this first.
        handler.removeCallbacks(startOtherSlotsTask)
        if (otherSlotsStarted) return
        otherSlotsStarted = true
        // Indices 1 and up are slots 2 and up; slot 1 is filled by load.
        for (slot in 1 until (spec?.slots?.size ?: 0)) startFill(slot)
    }

    private fun startFill(slot: Int) {
        // Does nothing until load has set a spec. SlotFill gets the 1-based slot number, and its
        // callback reports back with the 0-based index.
        val spec = spec ?: return
        fills[slot]?.cancel()
        val fill = SlotFill(activity, slot + 1, spec.slots[slot], adOptions, spec.tierTimeoutMs) { hasAd, error ->
            onSlotSettled(slot, hasAd, error)
        }
        fills[slot] = fill
        fill.start()
    }

    private fun onSlotSettled(slot: Int, hasAd: Boolean, error: LoadAdError?) {
        // Slot 1 settling, with or without an ad, starts the other slots early.
        if (slot == 0) {
            slot1Failed = !hasAd
            startOtherSlots()
        }
        if (hasAd) {
            send("OnAdLoaded", "${slot + 1}")
            // A slot that fills while a sequence is on screen joins its end.
            if (currentAd != null && slot !in sequence) {
                sequence += slot
                // The control is told the new length so it can show the extra segment.
                quitMethod?.refreshSequenceLength(sequence.size)
            }
        } else {
            send("OnAdFailedToLoad", "${slot + 1},${error?.message}")
            // A failing slot retries after RETRY_AFTER_FAIL_DELAY_MS and keeps retrying for as
            // long as it fails.
            handler.postDelayed({ startFill(slot) }, OverlayConfig.RETRY_AFTER_FAIL_DELAY_MS)
        }
    }

    private fun send(method: String, message: String) = UnityPlayer.UnitySendMessage(unityObject, method, message)

    companion object {
        private const val TAG = OverlayConfig.TAG
    }
}
