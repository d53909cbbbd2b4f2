package com.weltaro.routine.ui

import com.weltaro.routine.RoutineEngine

/** Manual trigger for discovery. Regenerates the seed data first if there are
 *  no events. */
internal suspend fun discoverRoutines(state: RoutineEngine.State, engine: RoutineEngine) {
    // Checks the snapshot passed in, and seeding finishes before discovery starts.
    if (state.eventCount == 0) engine.regenerateSeed()
    engine.runDiscovery()
}
