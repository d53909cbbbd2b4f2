package com.weltaro.routine.reasoning

import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.PatternCandidate

/**
 * Turns a statistical [PatternCandidate] into a human-readable [IntentHypothesis] that includes
 * its supporting evidence and recommended actions.
 */
interface IntentReasoner {
    /**
     * Identifies the reasoner. The heuristic implementation copies it into each hypothesis's reasoner
     * field.
     */
    val name: String

    /**
     * Suspending, though the heuristic implementation calls nothing that suspends.
     */
    suspend fun reason(
        candidate: PatternCandidate,
        device: DeviceContext,
    ): IntentHypothesis?
}

/** Format a minute-of-day as `HH:mm`. */
fun formatMinuteOfDay(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
