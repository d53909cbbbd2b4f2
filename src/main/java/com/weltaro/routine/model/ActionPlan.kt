/*
 * Bundles an id, pattern key and intent hypothesis with ranked candidate actions and one chosen
 * action.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * The serialization plugin requires IntentHypothesis and RankedAction to be serializable too.
 */
@Serializable
data class ActionPlan(
    val id: String,
    val patternKey: String,
    val intent: IntentHypothesis,
    val ranked: List<RankedAction>,
    val chosen: RankedAction,
)
