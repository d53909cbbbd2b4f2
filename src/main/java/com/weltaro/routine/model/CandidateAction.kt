/*
 * Serializable suggested action with its type, title, rationale and string parameters, which are
 * empty by default.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidateAction(
    val type: String,
    val title: String,
    val rationale: String,
    val params: Map<String, String> = emptyMap()
)
