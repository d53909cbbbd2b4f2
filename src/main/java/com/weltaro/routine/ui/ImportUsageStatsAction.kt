package com.weltaro.routine.ui

import com.weltaro.routine.RoutineEngine

/** Imports usage stats into the engine with the default arguments. */
internal suspend fun importUsageStatsAction(engine: RoutineEngine) {
    // Suspends until the import returns, so call it inside a coroutine.
    engine.importUsageStats()
}
