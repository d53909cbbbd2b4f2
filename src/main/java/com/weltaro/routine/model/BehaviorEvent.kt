/*
 * Serializable record of one timed app event and where it came from.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
data class BehaviorEvent(
    val id: Long = 0,
    val timestampMs: Long,
    val packageName: String,
    val appLabel: String,
    val activityClass: String? = null,
    val screenSemantics: List<String> = emptyList(),
    val source: EventSource
)
