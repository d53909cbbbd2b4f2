/*
 * Builds the home list item that shows PrimaryAction from the engine state's busy flag, message
 * and whether any routines exist.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.weltaro.routine.RoutineEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun HomePrimaryActionItem(
    state: RoutineEngine.State,
    scope: CoroutineScope,
    engine: RoutineEngine
): @Composable LazyItemScope.() -> Unit = {
    PrimaryAction(state.busy, state.message, state.routines.isNotEmpty(),
        remember(scope, state, engine) {
            {
                // Launches discovery on scope with the state captured at composition.
                scope.launch { discoverRoutines(state, engine) }
            }
        })
}
