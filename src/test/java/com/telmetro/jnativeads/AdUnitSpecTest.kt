/*
 * Unit tests of AdUnitSpec.parse for the underscore-separated list and the JSON form: the slots
 * and tier names, the three timings, the warnings and the error.
 */
package com.telmetro.jnativeads

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdUnitSpecTest {
    private val a = "ca-app-pub-1/1"
    private val b = "ca-app-pub-1/2"

    /**
     * Turns each slot into name=unitId strings in tier order.
     */
    private fun ids(spec: AdUnitSpec) = spec.slots.map { slot -> slot.map { "${it.name}=${it.unitId}" } }

    private fun timings(spec: AdUnitSpec) = listOf(spec.slot2WaitMs, spec.slot1SlowMs, spec.tierTimeoutMs)

    @Test
    fun legacyListDropsBlankPiecesAndTakesTheDefaultTimings() {
        // Splits on underscores and drops blank pieces; each piece becomes a one-tier slot named
        // id.
        val spec = AdUnitSpec.parse("x__y_ _z")
        assertEquals(listOf(listOf("id=x"), listOf("id=y"), listOf("id=z")), ids(spec))
        assertEquals(listOf(3_000L, 7_000L, 3_000L), timings(spec))
        assertEquals(null, spec.error)
    }

    @Test
    fun jsonTimingsFallBackToTheirDefaultsWhenMissingNegativeOrNaN() {
        // Seconds become milliseconds, so 2.5 gives 2500; zero is kept, and leading whitespace is
        // accepted.
        val given = AdUnitSpec.parse("""  {"slots": [{"high": "$a"}], "slot2WaitSeconds": 2.5, "slot1SlowSeconds": 0, "tierTimeoutSeconds": 1}""")
        assertEquals(listOf(2_500L, 0L, 1_000L), timings(given))
        // Negative and NaN values fall back to 3000, 7000 and 3000, as does the missing
        // tierTimeoutSeconds.
        val bad = AdUnitSpec.parse("""{"slots": [{"high": "$a"}], "slot2WaitSeconds": -1, "slot1SlowSeconds": "NaN"}""")
        assertEquals(listOf(3_000L, 7_000L, 3_000L), timings(bad))
    }

    @Test
    fun malformedJsonOrNoSlotsArrayFailsWithNoSlots() {
        for (raw in listOf("""{"slots": [""", """{"v": 1}""", """{"slots": {}}""")) {
            val spec = AdUnitSpec.parse(raw)
            assertNotNull(raw, spec.error)
            assertTrue(raw, spec.slots.isEmpty())
        }
    }

    @Test
    fun badEntriesAreSkippedOrKeptWithAWarning() {
        // A repeated id in a lower tier of the same slot is skipped, but one reused across slots
        // is kept with a warning. The tier name low is rejected, and only three slots are read.
        val spec = AdUnitSpec.parse(
            """{"slots": [{"high": "$a", "medium": "$a", "all": "nope", "low": "$b"},
                "text", {"high": "$b", "all": "$a"}, {"high": "$b"}], "extra": 1}""",
        )
        assertEquals(listOf(listOf("high=$a"), listOf("high=$b", "all=$a")), ids(spec))
        assertEquals(
            setOf(
                "Unknown key \"extra\" ignored",
                "Only the first 3 of 4 slots are used",
                "Slot 1: unknown tier \"low\" ignored",
                "Slot 1/medium: duplicate of a higher tier, skipped",
                "Slot 1/all: \"nope\" is not an ad unit id, skipped",
                "Slot 2 is not an object, skipped",
                "Slot 3/all: id also used by another slot",
            ),
            spec.warnings.toSet(),
        )
    }

    @Test
    fun noValidSlotFailsAndKeepsTheWarnings() {
        // The one bad id leaves no valid slot, so parse fails but keeps its warnings.
        val spec = AdUnitSpec.parse("""{"slots": [{"high": "bad"}]}""")
        assertEquals("Ad unit JSON has no valid ad unit id", spec.error)
        assertEquals(2, spec.warnings.size)
    }
}
