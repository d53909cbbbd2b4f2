/*
 * Serializable record pairing an evidence label and detail text with a numeric strength.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
data class Evidence(
    val label: String,
    val detail: String,
    val strength: Double,
)
