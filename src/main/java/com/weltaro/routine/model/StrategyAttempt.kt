package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/** Outcome record from an attempted action strategy. */
@Serializable
data class StrategyAttempt(
    val strategy: String,
    val available: Boolean,
    val succeeded: Boolean,
    val detail: String,
)
