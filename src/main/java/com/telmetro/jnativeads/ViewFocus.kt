/*
 * Removes focus from a view when it or a descendant holds it.
 */
package com.telmetro.jnativeads

import android.view.View

/** Clears the focus that this view or one of its children holds, so a removed view keeps none. */
fun View.clearFocusIfHeld() {
    if (hasFocus()) clearFocus()
}
