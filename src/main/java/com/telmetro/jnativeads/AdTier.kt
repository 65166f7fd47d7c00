package com.telmetro.jnativeads

/** One rung of a slot's fallback ladder, most preferred first. */
data class AdTier(val name: String, val unitId: String)
