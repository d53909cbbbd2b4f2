/*
 * Pairs a candidate action with its score breakdown and a capability flag, and makes
 * kotlinx.serialization-encodable records.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * unavailableReason defaults to null, so callers and decoded input may omit it.
 */
@Serializable
data class RankedAction(
    val action: CandidateAction,
    val score: ScoreBreakdown,
    val capabilityAvailable: Boolean,
    val unavailableReason: String? = null,
)
