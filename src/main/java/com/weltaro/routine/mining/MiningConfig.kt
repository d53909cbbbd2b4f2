/*
 * Immutable settings with defaults for the mining code; every value is a constructor parameter, so
 * callers override only what they need by named arguments or copy.
 */
package com.weltaro.routine.mining

data class MiningConfig(
    val sessionGapMinutes: Int = 30,
    val minSequenceLength: Int = 2,
    val maxSequenceLength: Int = 4,
    val minOccurrences: Int = 4,
    val recencyHalfLifeDays: Double = 14.0,
    val weightDayCoverage: Double = 0.30,
    val weightTemporalFocus: Double = 0.25,
    val weightConfidence: Double = 0.25,
    val weightLift: Double = 0.20,
    val minLift: Double = 1.3,
    val liftSaturation: Double = 4.0,
    val promotionThreshold: Double = 0.60,
    val maxRoutines: Int = 5,
) {
    /**
     * Multiplies by a Long literal so the product is computed in Long and cannot overflow Int; the
     * default 30 gives 1,800,000.
     */
    val sessionGapMs: Long get() = sessionGapMinutes * 60_000L
}
