package com.weltaro.routine.ui

import com.weltaro.routine.RoutineEngine

/** Regenerates the engine's seed data with the default arguments. */
internal suspend fun regenerateSeedAction(engine: RoutineEngine) {
    // Suspends for the whole engine call, so run it from a coroutine.
    engine.regenerateSeed()
}
