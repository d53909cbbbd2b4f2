package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * 把模式、意图、计划三者一起打包。
 */
@Serializable
data class Routine(
    val pattern: PatternCandidate,
    val intent: IntentHypothesis,
    val plan: ActionPlan,
)
