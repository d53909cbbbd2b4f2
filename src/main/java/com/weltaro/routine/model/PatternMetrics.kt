/*
 * Groups six Double measures of one pattern into a value that kotlinx.serialization can encode and
 * decode.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
data class PatternMetrics(
    val support: Double,
    val confidence: Double,
    val temporalFocus: Double,
    val dayCoverage: Double,
    val lift: Double,
    val routineScore: Double,
)
