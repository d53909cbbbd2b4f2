/*
 * Serializable record of a plan run's strategy attempts, optional succeeding strategy and
 * simulated flag.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
data class ExecutionResult(
    val planId: String,
    val attempts: List<StrategyAttempt>,
    val succeededWith: String?,
    val simulated: Boolean,
)
