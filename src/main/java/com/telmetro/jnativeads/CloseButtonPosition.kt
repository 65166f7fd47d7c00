/*
 * Names the two top corners a close button can sit in.
 */
package com.telmetro.jnativeads

enum class CloseButtonPosition { TOP_LEFT, TOP_RIGHT }
