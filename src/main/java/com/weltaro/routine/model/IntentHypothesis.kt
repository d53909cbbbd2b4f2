/*
 * Holds one guessed user intent, with its evidence, candidate actions and which reasoner produced
 * it.
 */
package com.weltaro.routine.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer also needs Evidence and CandidateAction to be serializable.
 */
@Serializable
data class IntentHypothesis(
    val intent: String,
    val summary: String,
    val userGoal: String,
    val requiredExperience: String,
    val evidence: List<Evidence>,
    val candidateActions: List<CandidateAction>,
    val reasoner: String,
)
