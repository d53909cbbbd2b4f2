/*
 * Serializable enum of event origins, encoded by constant name by default.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

@Serializable
enum class EventSource {
    ACCESSIBILITY,
    USAGE_STATS,
    SEED,
}
