/*
 * Names the light and dark colour themes a banner can take.
 */
package com.telmetro.jnativeads

enum class BannerTheme { LIGHT, DARK }
