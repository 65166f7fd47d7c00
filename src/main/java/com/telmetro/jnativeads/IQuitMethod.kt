/*
 * Contract for a close control; the defaults stay locked, ignore pauses and clicks, and treat an
 * unlocked show as a fresh show.
 */
package com.telmetro.jnativeads

/** A close control shown over an ad; it unlocks after its countdown. */
interface IQuitMethod {
    fun onShow()
    fun destroy()

    fun isUnlocked(): Boolean = false

    /** Shows the control already unlocked; a control without that state shows as new. */
    fun showUnlocked() = onShow()

    fun onPause(pause: Boolean) {}

    fun onAdClicked() {}
}
