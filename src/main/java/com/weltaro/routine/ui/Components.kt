package com.weltaro.routine.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.weltaro.routine.RoutineEngine
import com.weltaro.routine.chat.RoutineChat
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.model.Routine
import com.weltaro.routine.reasoning.formatMinuteOfDay

/** 흰 카드 — 화면들이 공유하는 바탕. */
@Composable
internal fun OneCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().background(OneUi.card, OneUi.CardShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content,
    )
}

/** 홈의 주 버튼: 루틴 찾기, 진행 중이면 메시지. */
@Composable
internal fun PrimaryAction(busy: Boolean, message: String, hasRoutines: Boolean, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick, Modifier.fillMaxWidth(), enabled = !busy, shape = OneUi.ButtonShape) {
            Text(if (hasRoutines) "다시 찾기" else "루틴 찾기")
        }
        if (message.isNotBlank()) Text(message, style = RowSummary)
    }
}

/** 대화 화면으로 가는 카드. */
@Composable
internal fun ChatEntry(onClick: () -> Unit) {
    OneCard { NavRow("대화로 루틴 만들기", "말로 설명", accent = OneUi.accent, onClick = onClick) }
}

/** 새 버전 안내. */
@Composable
internal fun UpdateBanner(downloading: Boolean, onClick: () -> Unit) {
    OneCard {
        Text("새 버전이 있습니다", style = RowTitle)
        TextButton(onClick, enabled = !downloading) { Text(if (downloading) "받는 중" else "업데이트") }
    }
}

/** 제목과 상태 한 줄, 누르면 [onClick]. */
@Composable
internal fun NavRow(title: String, subtitle: String, accent: Color = OneUi.textSecondary, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = RowTitle, modifier = Modifier.weight(1f))
        Text(subtitle, style = RowSummary, color = accent)
    }
}

@Composable
internal fun RowDivider() = HorizontalDivider(color = OneUi.divider)

/** 발견된 루틴 한 장: 의도, 앱 순서, 시간, 고른 동작. */
@Composable
internal fun RoutineCard(routine: Routine, onClick: () -> Unit) {
    val p = routine.pattern
    OneCard(Modifier.clickable(onClick = onClick)) {
        Text(routine.intent.intent, style = RowTitle)
        Text(p.labels.joinToString(" → "), style = RowSummary)
        Text("${p.timeContext.label} ${formatMinuteOfDay(p.typicalMinuteOfDay)} · ${p.occurrences}회", style = Numeric, color = OneUi.observed)
        Text(routine.plan.chosen.action.title, style = RowSummary, color = OneUi.inferred)
    }
}

/** 실행 결과: 성공한 전략과 시도 목록. */
@Composable
internal fun ExecutionResultView(result: ExecutionResult) {
    Text("실행 결과 · ${result.succeededWith ?: "실패"}", style = RowTitle, color = if (result.succeededWith != null) OneUi.good else OneUi.critical)
    result.attempts.forEach { a ->
        val outcome = when { !a.available -> "사용 불가"; a.succeeded -> "성공"; else -> "실패" }
        Text("${a.strategy} · $outcome — ${a.detail}", style = RowSummary)
    }
}

/** 대화 말풍선. 루틴이 붙어 있으면 실행·저장 버튼. */
@Composable
internal fun ChatBubble(
    message: RoutineChat.Message,
    busy: Boolean,
    onSend: (RoutineChat.AuthoredRoutine) -> Unit,
    onSave: (RoutineChat.AuthoredRoutine) -> Unit,
    saved: Boolean,
) {
    val user = message.role == RoutineChat.Role.USER
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        Column(
            Modifier.widthIn(max = 320.dp)
                .background(if (user) OneUi.accentSoft else OneUi.card, OneUi.ChipShape)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(message.text, style = RowTitle, color = if (message.failed) OneUi.critical else OneUi.text)
            message.routine?.let { r ->
                Text(r.title, style = RowTitle, color = OneUi.inferred)
                Text(r.summary, style = RowSummary)
                r.actions.forEach { Text("· ${it.title}", style = RowSummary) }
                Row {
                    TextButton({ onSend(r) }, enabled = !busy) { Text("실행") }
                    TextButton({ onSave(r) }, enabled = !saved) { Text(if (saved) "저장됨" else "저장") }
                }
            }
            message.executions.forEach { ExecutionResultView(it) }
        }
    }
}

/** 대화로 만든 루틴을 엔진의 기기 정보로 실행한다. 기기 정보가 없으면 먼저 읽는다. */
internal suspend fun ChatSendCoroutine(
    chat: RoutineChat?,
    routine: RoutineChat.AuthoredRoutine,
    engine: RoutineEngine,
    engineState: State<RoutineEngine.State>,
) {
    if (chat == null) return
    val device = engineState.value.device
        ?: run { engine.refreshDevice(); engine.state.value.device }
        ?: return
    chat.execute(routine, device)
}

/** 루틴을 라이브러리에 저장한다. 요청문은 [index] 앞의 마지막 사용자 메시지. */
internal suspend fun ChatSaveCoroutine(
    index: Int,
    engine: RoutineEngine,
    routine: RoutineChat.AuthoredRoutine,
    messages: State<List<RoutineChat.Message>>,
    saved: MutableState<Set<String>>,
) {
    val request = messages.value.take(index).lastOrNull { it.role == RoutineChat.Role.USER }?.text.orEmpty()
    engine.library.saveAuthored(routine.title, routine.summary, routine.experience, request, routine.actions)
    saved.value = saved.value + routine.title
}
