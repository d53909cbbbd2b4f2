/*
 * Holds one serializable session: start and end times in milliseconds plus four string or
 * timestamp lists.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * Nothing here checks that the four lists share a length or that endMs follows startMs.
 */
@Serializable
data class Session(
    val id: String,
    val startMs: Long,
    val endMs: Long,
    val sequence: List<String>,
    val labels: List<String>,
    val timestamps: List<Long>,
    val semantics: List<String>,
)
