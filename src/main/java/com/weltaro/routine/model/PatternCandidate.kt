/*
 * Holds one serializable candidate routine: an ordered app sequence with its labels, categories,
 * time context, occurrence counts and metrics.
 */
package com.weltaro.routine.model

import com.weltaro.routine.collector.AppCategory
import com.weltaro.routine.mining.TimeContext
import kotlinx.serialization.Serializable

@Serializable
data class PatternCandidate(
    val sequence: List<String>,
    val labels: List<String>,
    val categories: List<AppCategory>,
    val timeContext: TimeContext,
    val occurrences: Int,
    val distinctDays: Int,
    val typicalMinuteOfDay: Int,
    val metrics: PatternMetrics,
    val sampleSemantics: List<String>,
) {
    /**
     * Joins the sequence with ">" and appends "@" plus the time context's name, so ["a","b"] gives
     * "a>b@" followed by that name. It is recomputed on each read and has no backing field to
     * serialize.
     */
    val key: String
        get() = "${sequence.joinToString(">")}@${timeContext.name}"
}
