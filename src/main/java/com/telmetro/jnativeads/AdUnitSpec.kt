package com.telmetro.jnativeads

import org.json.JSONException
import org.json.JSONObject

/**
 * Describes the ad slots [UnityNativeOverlay] loads.
 *
 * The value passed from C# is either a legacy `_`-separated list of ad unit
 * ids or a JSON object:
 *
 * ```json
 * {
 *   "v": 1,
 *   "slots": [
 *     {"high": "ca-app-pub-.../...", "medium": "...", "all": "..."},
 *     {"high": "...", "medium": "...", "all": "..."}
 *   ],
 *   "slot2WaitSeconds": 3,
 *   "slot1SlowSeconds": 7,
 *   "tierTimeoutSeconds": 3
 * }
 * ```
 *
 * Each slot carries up to three tiers, most preferred first: `high`,
 * `medium` and `all`. Output is capped at [MAX_SLOTS]; later slots are
 * ignored.
 */
class AdUnitSpec private constructor(
    val slots: List<List<AdTier>>,
    /** How long slot 2 waits (ms) for slot 1 before starting. */
    val slot2WaitMs: Long,
    /** How long (ms) slot 1's first ad may take before it counts as slow. */
    val slot1SlowMs: Long,
    /** How long (ms) a returned ad holds out for a higher-tier response. */
    val tierTimeoutMs: Long,
    /** Non-null when the spec could not be parsed. */
    val error: String?,
    val warnings: List<String>,
) {
    companion object {
        /** Maximum number of slots that are used. */
        const val MAX_SLOTS = 3

        /** Default `slot2WaitSeconds` when JSON omits it. */
        const val DEFAULT_SLOT2_WAIT_SECONDS = 3.0

        /** Default `tierTimeoutSeconds` when JSON omits it. */
        const val DEFAULT_TIER_TIMEOUT_SECONDS = 3.0

        /** Default `slot1SlowSeconds` when JSON omits it. */
        const val DEFAULT_SLOT1_SLOW_SECONDS = 7.0

        // Ordered most preferred first.
        private val TIER_KEYS = listOf("high", "medium", "all")

        private val KNOWN_KEYS = setOf("v", "slots", "slot2WaitSeconds", "slot1SlowSeconds", "tierTimeoutSeconds")

        private val AD_UNIT_ID_PATTERN = Regex("""^ca-app-pub-\d+/\d+$""")

        /**
         * Leading whitespace is ignored, so "  {...}" is parsed as JSON. Any other input goes to
         * the legacy parser, including one with no ids at all.
         */
        fun isTieredFormat(raw: String): Boolean = raw.trimStart().startsWith("{")

        fun parse(raw: String): AdUnitSpec =
            if (isTieredFormat(raw)) parseJson(raw) else parseLegacy(raw)

        // Legacy format: "unitA_unitB" or a single "unitA". Each id, up to
        // MAX_SLOTS, becomes a slot with one tier, using the default timings.
        private fun parseLegacy(raw: String): AdUnitSpec {
            // Blank pieces are dropped, so "a__b" and "a_ _b" both give two slots. Legacy ids are
            // not checked against the ad unit id pattern, and the result never carries an error.
            val slots = raw.split('_')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .take(MAX_SLOTS)
                .map { id -> listOf(AdTier("id", id)) }
            return AdUnitSpec(
                slots = slots,
                slot2WaitMs = secondsToMs(DEFAULT_SLOT2_WAIT_SECONDS),
                slot1SlowMs = secondsToMs(DEFAULT_SLOT1_SLOW_SECONDS),
                tierTimeoutMs = secondsToMs(DEFAULT_TIER_TIMEOUT_SECONDS),
                error = null,
                warnings = emptyList(),
            )
        }

        private fun parseJson(raw: String): AdUnitSpec {
            val warnings = mutableListOf<String>()

            val root = try {
                JSONObject(raw.trim())
            } catch (e: JSONException) {
                // Malformed JSON fails at once, with no warnings.
                return failed("Invalid ad unit JSON: ${e.message}")
            }

            // Unknown top-level keys only add a warning, and parsing goes on.
            for (key in root.keys()) {
                if (key !in KNOWN_KEYS) warnings += "Unknown key \"$key\" ignored"
            }

            // optJSONArray gives null both when "slots" is missing and when it is not an array.
            val slotsJson = root.optJSONArray("slots")
                ?: return failed("Ad unit JSON has no \"slots\" array")

            if (slotsJson.length() > MAX_SLOTS) {
                warnings += "Only the first $MAX_SLOTS of ${slotsJson.length()} slots are used"
            }

            val slots = mutableListOf<List<AdTier>>()
            val unitsSeen = mutableSetOf<String>()

            // The index follows the JSON position, so slot numbers in warnings match the JSON. A
            // skipped slot is not replaced by a later one: with four slots and the first invalid,
            // only JSON slots 2 and 3 are used.
            for (i in 0 until minOf(slotsJson.length(), MAX_SLOTS)) {
                val slotNumber = i + 1
                val slotJson = slotsJson.optJSONObject(i)
                if (slotJson == null) {
                    warnings += "Slot $slotNumber is not an object, skipped"
                    continue
                }

                for (key in slotJson.keys()) {
                    if (key !in TIER_KEYS) warnings += "Slot $slotNumber: unknown tier \"$key\" ignored"
                }

                val tiers = mutableListOf<AdTier>()
                for (tierName in TIER_KEYS) {
                    // A missing tier reads as empty and is skipped without a warning.
                    val unitId = slotJson.optString(tierName, "").trim()
                    if (unitId.isEmpty()) continue

                    if (!AD_UNIT_ID_PATTERN.matches(unitId)) {
                        warnings += "Slot $slotNumber/$tierName: \"$unitId\" is not an ad unit id, skipped"
                        continue
                    }

                    // A tier repeating an id the same slot already holds is
                    // dropped with a warning.
                    val duplicateOf = tiers.firstOrNull { it.unitId == unitId }
                    if (duplicateOf != null) {
                        warnings += "Slot $slotNumber/$tierName: duplicate of a higher tier, skipped"
                        continue
                    }

                    // An id already used by an earlier slot is kept, with a
                    // warning.
                    if (unitId in unitsSeen) {
                        warnings += "Slot $slotNumber/$tierName: id also used by another slot"
                    }

                    tiers += AdTier(tierName, unitId)
                }
                // Ids are added only after the tier loop, so the cross-slot check sees earlier
                // slots only, and repeats within one slot never trip it.
                tiers.forEach { unitsSeen += it.unitId }

                if (tiers.isEmpty()) {
                    warnings += "Slot $slotNumber has no valid ad unit id, skipped"
                    continue
                }
                slots += tiers
            }

            if (slots.isEmpty()) {
                // The warnings are kept so the caller can see why each slot was rejected.
                return failed("Ad unit JSON has no valid ad unit id", warnings)
            }

            return AdUnitSpec(
                slots = slots,
                slot2WaitMs = readSecondsMs(root, "slot2WaitSeconds", DEFAULT_SLOT2_WAIT_SECONDS),
                slot1SlowMs = readSecondsMs(root, "slot1SlowSeconds", DEFAULT_SLOT1_SLOW_SECONDS),
                tierTimeoutMs = readSecondsMs(root, "tierTimeoutSeconds", DEFAULT_TIER_TIMEOUT_SECONDS),
                error = null,
                warnings = warnings,
            )
        }

        private fun readSecondsMs(root: JSONObject, key: String, default: Double): Long {
            // A missing or non-numeric value, NaN, or a negative value falls back to the default.
            // Zero is accepted.
            val seconds = root.optDouble(key, default).let { if (it.isNaN() || it < 0) default else it }
            return secondsToMs(seconds)
        }

        /**
         * Slots are empty and every timing is zero, so error is what marks the spec as failed.
         */
        private fun failed(error: String, warnings: List<String> = emptyList()) = AdUnitSpec(
            slots = emptyList(),
            slot2WaitMs = 0L,
            slot1SlowMs = 0L,
            tierTimeoutMs = 0L,
            error = error,
            warnings = warnings,
        )

        /**
         * Truncates toward zero: 2.5 s gives 2500 ms, and 0.0004 s gives 0.
         */
        private fun secondsToMs(seconds: Double): Long = (seconds * 1000).toLong()
    }
}
