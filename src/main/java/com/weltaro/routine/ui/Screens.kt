package com.weltaro.routine.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.weltaro.routine.RoutineEngine
import com.weltaro.routine.library.RoutineLibrary
import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.EventSource
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.reasoning.formatMinuteOfDay
import com.weltaro.routine.server.DashboardServer
import com.weltaro.routine.shizuku.ShizukuBridge
import com.weltaro.routine.update.AppUpdater

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 현재 화면을 들고 있는 최상위. 뒤로 가기는 홈으로. */
@Composable
internal fun RoutineApp(engine: RoutineEngine, server: DashboardServer, grants: List<Grant>) {
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    val onNavigate = remember { { next: Screen -> screen = next } }
    BackHandler(screen != Screen.Home) { screen = Screen.Home }
    Surface(Modifier.fillMaxSize(), color = OneUi.background) {
        Column {
            val title = when (screen) {
                Screen.Home -> null
                is Screen.Detail -> "루틴 자세히"
                Screen.Library -> "내 루틴"
                Screen.Usage -> "사용 내역"
                Screen.Activity -> "활동 로그"
                Screen.Chat -> "대화"
                Screen.Setup -> "준비 상태"
            }
            if (title != null) Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ screen = Screen.Home }) { Text("‹ 홈") }
                Text(title, style = RowTitle)
            }
            when (val s = screen) {
                Screen.Home -> HomeScreen(engine, server, grants.count { it.granted }, onNavigate)
                is Screen.Detail -> DetailScreen(engine, s.index, onNavigate)
                Screen.Library -> LibraryScreen(engine)
                Screen.Usage -> UsageScreen(engine)
                Screen.Activity -> ActivityScreen()
                Screen.Chat -> ChatScreen(engine)
                Screen.Setup -> SetupScreen(grants, server)
            }
        }
    }
}

/** 화면 공통 목록: 여백과 간격. */
@Composable
private fun ScreenList(modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier.fillMaxWidth(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun HomeScreen(engine: RoutineEngine, server: DashboardServer, granted: Int, onNavigate: (Screen) -> Unit) {
    val context = LocalContext.current
    val state by engine.state.collectAsState()
    val update = AppUpdater.state.collectAsState()
    val shizuku = ShizukuBridge.status.collectAsState()
    val scope = rememberCoroutineScope()
    ScreenList {
        if (update.value is AppUpdater.State.Available || update.value is AppUpdater.State.Downloading) {
            item(content = HomeUpdateBannerItem(context, update))
        }
        item(content = HomePrimaryActionItem(state, scope, engine))
        item(content = HomeChatEntryItem(onNavigate))
        item { HomeSectionLabel(state) }
        items(state.routines.size) { RoutineListItem(state, engine, onNavigate, it) }
        item { OneCard { HomeNavigationRows(onNavigate, state, server, granted, shizuku) } }
    }
}

private val scoreParts = listOf(
    ScoreComponent("의도", OneUi.series1) { it.intentFit },
    ScoreComponent("선호", OneUi.series2) { it.userPreference },
    ScoreComponent("능력", OneUi.series3) { it.capabilityMatch },
    ScoreComponent("효율", OneUi.series4) { it.efficiencyGain },
    ScoreComponent("비용", OneUi.critical) { -it.executionCost },
)

@Composable
private fun DetailScreen(engine: RoutineEngine, index: Int, onNavigate: (Screen) -> Unit) {
    val state by engine.state.collectAsState()
    val scope = rememberCoroutineScope()
    val routine = state.routines.getOrNull(index) ?: return
    val intent = routine.intent
    val p = routine.pattern
    Column {
        ScreenList(Modifier.weight(1f)) {
            state.execution?.let { result -> item { OneCard { ExecutionResultView(result) } } }
            item {
                OneCard {
                    Text(intent.intent, style = RowTitle)
                    Text(intent.summary, style = RowSummary)
                    Text("목표 · ${intent.userGoal}", style = RowSummary)
                    Text("경험 · ${intent.requiredExperience}", style = RowSummary)
                }
            }
            item {
                OneCard {
                    Text("패턴", style = SectionLabel)
                    Text(p.labels.joinToString(" → "), style = RowTitle)
                    Text("${p.timeContext.label} ${formatMinuteOfDay(p.typicalMinuteOfDay)} · ${p.occurrences}회 / ${p.distinctDays}일",
                        style = Numeric, color = OneUi.observed)
                }
            }
            item {
                OneCard {
                    Text("근거", style = SectionLabel)
                    intent.evidence.forEach { e ->
                        Text("${e.label} · ${"%.2f".format(e.strength)}", style = RowTitle)
                        Text(e.detail, style = RowSummary)
                    }
                }
            }
            item {
                OneCard {
                    Text("후보 동작", style = SectionLabel)
                    routine.plan.ranked.forEach { r ->
                        Text("${r.action.title} · ${"%.2f".format(r.score.total)}", style = RowTitle)
                        Text(buildAnnotatedString {
                            scoreParts.forEach { c ->
                                withStyle(SpanStyle(color = c.color)) { append("${c.label} ${"%+.2f".format(c.extract(r.score))}  ") }
                            }
                        }, style = Numeric)
                        r.unavailableReason?.let { Text(it, style = RowSummary, color = OneUi.critical) }
                    }
                }
            }
        }
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ scope.launch { engine.approveAndExecute() } }, Modifier.weight(1f), enabled = !state.busy, shape = OneUi.ButtonShape) {
                Text("승인하고 실행")
            }
            OutlinedButton({ engine.reject(); onNavigate(Screen.Home) }, enabled = !state.busy, shape = OneUi.ButtonShape) {
                Text("거절")
            }
        }
    }
}

private val time = SimpleDateFormat("M/d HH:mm", Locale.KOREA)

@Composable
private fun LibraryScreen(engine: RoutineEngine) {
    val scope = rememberCoroutineScope()
    var saved by remember { mutableStateOf(emptyList<RoutineLibrary.Saved>()) }
    var results by remember { mutableStateOf(emptyMap<String, List<ExecutionResult>>()) }
    val change = { job: suspend () -> Unit -> scope.launch { job(); saved = engine.library.all() } }
    LaunchedEffect(Unit) { saved = engine.library.all() }
    ScreenList {
        item { Text("저장된 루틴 ${saved.size}개", style = SectionLabel) }
        items(saved, key = { it.key }) { s ->
            OneCard {
                Row(
                    Modifier.toggleable(s.enabled, role = Role.Switch) { on -> change { engine.library.setEnabled(s.key, on) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(s.title, style = RowTitle)
                        Text("활성화", style = RowSummary)
                    }
                    Switch(s.enabled, null)
                }
                Text(s.summary, style = RowSummary)
                Text("${s.origin.label} · 개정 ${s.revision}", style = RowSummary, color = OneUi.inferred)
                Text(s.originDetail, style = RowSummary)
                s.changeNote?.let { Text(it, style = RowSummary) }
                if (s.stale) Text("최근 기록에 없음", style = RowSummary, color = OneUi.warning)
                s.lastRunAt?.let { Text("마지막 실행 ${time.format(Date(it))} · ${s.lastRunResult.orEmpty()}", style = RowSummary) }
                Row {
                    TextButton({ change { results = results + (s.key to engine.executeSaved(s)) } }) { Text("실행") }
                    TextButton({ change { engine.library.delete(s.key) } }) { Text("삭제") }
                }
                results[s.key]?.forEach { ExecutionResultView(it) }
            }
        }
    }
}

private fun UsageFilter.sources(): List<EventSource> = when (this) {
    UsageFilter.ALL -> EventSource.entries
    UsageFilter.REAL -> listOf(EventSource.USAGE_STATS, EventSource.ACCESSIBILITY)
    UsageFilter.SEED -> listOf(EventSource.SEED)
}

private fun EventSource.label() = when (this) {
    EventSource.ACCESSIBILITY -> "접근성"
    EventSource.USAGE_STATS -> "사용 통계"
    EventSource.SEED -> "예시"
}

@Composable
private fun UsageScreen(engine: RoutineEngine) {
    val scope = rememberCoroutineScope()
    var filter by remember { mutableStateOf(UsageFilter.ALL) }
    var events by remember { mutableStateOf(emptyList<BehaviorEvent>()) }
    var counts by remember { mutableStateOf(emptyMap<EventSource, Int>()) }
    val reload = suspend { events = engine.loadUsageHistory(); counts = engine.usageCounts() }
    val run = { job: suspend () -> Unit -> scope.launch { job(); reload() } }
    LaunchedEffect(Unit) { reload() }
    val shown = events.filter { it.source in filter.sources() }
    ScreenList {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                UsageFilter.entries.forEach { f ->
                    FilterChip(filter == f, { filter = f }, { Text(f.label) }, shape = OneUi.ChipShape,
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = OneUi.accentSoft))
                }
            }
        }
        item {
            Text(EventSource.entries.joinToString(" · ") { "${it.label()} ${counts[it] ?: 0}건" }, style = Numeric)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ run { regenerateSeedAction(engine) } }) { Text("시드 다시 만들기") }
                OutlinedButton({ run { importUsageStatsAction(engine) } }) { Text("사용 기록 가져오기") }
            }
        }
        if (shown.isEmpty()) item { Text("기록이 없습니다", style = RowSummary) }
        items(shown) { e ->
            Text("${time.format(Date(e.timestampMs))}  ${e.appLabel} · ${e.source.label()}", style = RowSummary)
        }
    }
}

@Composable
private fun ActivityScreen() {
    val events = remember { mutableStateListOf<PipelineBus.Event>() }
    LaunchedEffect(Unit) { PipelineBus.events.collect { events.add(it) } }
    ScreenList {
        if (events.isEmpty()) item { Text("기록이 없습니다", style = RowSummary) }
        items(events) { e ->
            val color = when (e.status) {
                PipelineBus.Status.OK.name -> OneUi.good
                PipelineBus.Status.WARN.name -> OneUi.warning
                PipelineBus.Status.FAIL.name -> OneUi.critical
                else -> OneUi.observed
            }
            OneCard {
                Text("${e.stage} · ${e.status}", style = Numeric, color = color)
                Text(e.title, style = RowTitle)
                if (e.detail.isNotBlank()) Text(e.detail, style = RowSummary)
            }
        }
    }
}

@Composable
private fun ChatScreen(engine: RoutineEngine) {
    val chat = engine.chat
    val scope = rememberCoroutineScope()
    val engineState = engine.state.collectAsState()
    val messagesState = chat.messages.collectAsState()
    val busyState = chat.busy.collectAsState()
    val savedState = remember { mutableStateOf(emptySet<String>()) }
    var input by remember { mutableStateOf("") }
    val send = { text: String -> scope.launch { chat.send(text, engine.chatContext()) } }
    Column {
        ScreenList(Modifier.weight(1f)) {
            if (messagesState.value.isEmpty()) items(chat.starters) { s ->
                OutlinedButton({ send(s) }, shape = OneUi.ChipShape) { Text(s) }
            }
            items(messagesState.value.size) {
                ChatMessageItem(scope, chat, engineState, engine, messagesState, busyState, savedState)(this, it)
            }
        }
        if (busyState.value) Text("답을 기다리는 중", style = RowSummary, modifier = Modifier.padding(horizontal = 16.dp))
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(input, { input = it }, Modifier.weight(1f), placeholder = { Text("원하는 루틴을 말해 보세요") })
            TextButton({ send(input); input = "" }, enabled = !busyState.value && input.isNotBlank()) { Text("보내기") }
            TextButton({ chat.clear() }) { Text("지우기") }
        }
    }
}

@Composable
private fun SetupScreen(grants: List<Grant>, server: DashboardServer) {
    val shizuku by ShizukuBridge.status.collectAsState()
    var running by remember { mutableStateOf(server.running) }
    ScreenList {
        item {
            OneCard {
                grants.forEachIndexed { i, g ->
                    if (i > 0) RowDivider()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(g.title, style = RowTitle)
                            Text(if (g.granted) "허용됨" else "필요", style = RowSummary, color = if (g.granted) OneUi.good else OneUi.warning)
                        }
                        TextButton(g.open) { Text("설정 열기") }
                    }
                }
            }
        }
        item {
            OneCard {
                Text("권한 도우미", style = RowTitle)
                Text(ShizukuBridge.describe(shizuku), style = RowSummary)
                TextButton({ ShizukuBridge.requestPermission() }) { Text("도우미 권한 요청") }
            }
        }
        item {
            OneCard {
                Row(
                    Modifier.toggleable(running, role = Role.Switch) { on ->
                        runCatching { if (on) server.start() else server.stop() }
                        running = server.running
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("대시보드", style = RowTitle)
                        Text(if (running) server.address else "꺼짐", style = RowSummary)
                    }
                    Switch(running, null)
                }
            }
        }
    }
}
