/*
 * Shows a one-line section label in a lazy list item, built from the number of routines in the
 * engine state.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.weltaro.routine.RoutineEngine

/**
 * 목록 섹션 라벨 — [state] 의 루틴 개수를 보여 준다.
 */
@Composable
fun LazyItemScope.HomeSectionLabel(state: RoutineEngine.State) {
    val count = state.routines.size
    // With three routines this reads "발견된 루틴 3개 — …"; with zero routines the label still shows.
    val label = "발견된 루틴 ${count}개 — 눌러서 자세히 보기"
    Text(
        label,
        style = SectionLabel,
        color = OneUi.textTertiary,
        modifier = Modifier.padding(top = 6.dp),
    )
}
