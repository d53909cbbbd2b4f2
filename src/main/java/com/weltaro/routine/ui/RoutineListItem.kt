/*
 * Renders one routine card for the given index. Tapping it selects that routine in the engine,
 * then navigates to the Detail screen with the same index.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.weltaro.routine.RoutineEngine

/** 루틴 목록 한 건. engine.selectRoutine → 상세 이동. */
@Composable
fun LazyItemScope.RoutineListItem(
    state: RoutineEngine.State,
    engine: RoutineEngine,
    onNavigate: (Screen) -> Unit,
    index: Int,
) {
    // index must lie within state.routines, otherwise this lookup throws.
    val r = state.routines[index]
    // 클릭 람다를 index·engine·onNavigate 기준으로 remember.
    val onSelect = remember(index, engine, onNavigate) {
        {
            engine.selectRoutine(index)
            onNavigate(Screen.Detail(index))
        }
    }
    RoutineCard(r, onSelect)
}
