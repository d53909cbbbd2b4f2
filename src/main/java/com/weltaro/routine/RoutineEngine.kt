/*
 * Turns stored behavior events into routines that wait for user approval. Events are sessionized
 * and mined into pattern candidates, and each promoted pattern gets an intent from the Azure
 * reasoner, falling back to the heuristic one, plus a ranked action plan. Progress lives in one
 * immutable State inside a MutableStateFlow that is replaced by copy() at each step, while every
 * stage also reports to PipelineBus. A collector started in init sends accessibility events to
 * onLiveEvent, which stores them, suggests enabled library routines and tracks how far the recent
 * app tail matches a discovered routine. The store must be filled by regenerateSeed or
 * importUsageStats before runDiscovery finds anything, and approveAndExecute and reject act on the
 * routine that runDiscovery left selected.
 */
package com.weltaro.routine

import android.content.Context
import com.weltaro.routine.chat.RoutineChat
import com.weltaro.routine.collector.AppCatalog
import com.weltaro.routine.collector.AppCategoryResolver
import com.weltaro.routine.collector.RoutineAccessibilityService
import com.weltaro.routine.collector.SeedDataGenerator
import com.weltaro.routine.collector.UsageStatsImporter
import com.weltaro.routine.execution.CapabilityExecutor
import com.weltaro.routine.library.RoutineLibrary
import com.weltaro.routine.library.RoutineTrigger
import com.weltaro.routine.mining.MiningConfig
import com.weltaro.routine.mining.SequenceMiner
import com.weltaro.routine.mining.Sessionizer
import com.weltaro.routine.model.ActionPlan
import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.EventSource
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.PatternCandidate
import com.weltaro.routine.model.RankedAction
import com.weltaro.routine.model.Routine
import com.weltaro.routine.model.ScoreBreakdown
import com.weltaro.routine.model.Session
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.planning.ActionRanker
import com.weltaro.routine.planning.CapabilityResolver
import com.weltaro.routine.reasoning.AzureOpenAiIntentReasoner
import com.weltaro.routine.reasoning.HeuristicIntentReasoner
import com.weltaro.routine.store.EventEntity
import com.weltaro.routine.store.ExecutionEntity
import com.weltaro.routine.store.RoutineDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The core discovery engine: behavior logs -> sessions -> patterns ->
 * intent inference -> capability-aware plans -> (approved) execution.
 *
 * Phases:
 *   IDLE -> AWAITING_APPROVAL -> DONE
 */
class RoutineEngine(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Single DAO source shared by collection, discovery, the live loop, execution logging and chat
     * context.
     */
    private val db = RoutineDatabase.get(context)
    private val catalog = AppCatalog(context)
    private val categoryResolver = AppCategoryResolver(context)
    private val seedGenerator = SeedDataGenerator(catalog, categoryResolver)
    private val usageImporter = UsageStatsImporter(context, catalog)
    private val config = MiningConfig()
    private val sessionizer = Sessionizer(config)
    /**
     * The miner gets a lambda that answers category lookups through the same categoryResolver the
     * seed generator uses.
     */
    private val miner = SequenceMiner(config) { categoryResolver.categoryOf(it) }
    private val heuristic = HeuristicIntentReasoner()
    /**
     * runDiscovery reads `configured` only for its status text; it uses whatever this reasoner
     * returns and falls back to the heuristic one when reason returns null.
     */
    private val azure = AzureOpenAiIntentReasoner(
        BuildConfig.AZURE_OPENAI_ENDPOINT, BuildConfig.AZURE_OPENAI_KEY, BuildConfig.AZURE_OPENAI_DEPLOYMENT)
    private val resolver = CapabilityResolver(context, catalog)
    private val ranker = ActionRanker(context, resolver)
    private val executor = CapabilityExecutor(context)
    /**
     * Public so callers can list saved routines; discovery writes to it and the live loop reads
     * its enabled entries.
     */
    val library = RoutineLibrary(db.dao())
    private val trigger = RoutineTrigger(context)
    /**
     * The chat shares the engine's catalog and executor, so its actions go through the same
     * execution path as approved plans.
     */
    val chat = RoutineChat(
        BuildConfig.AZURE_OPENAI_ENDPOINT, BuildConfig.AZURE_OPENAI_KEY, BuildConfig.AZURE_OPENAI_DEPLOYMENT,
        catalog, executor)

    /**
     * phase is a plain string; this class only ever sets IDLE, AWAITING_APPROVAL or DONE.
     */
    data class State(
        val phase: String = "IDLE",
        val busy: Boolean = false,
        val message: String = "",
        val device: DeviceContext? = null,
        val eventCount: Int = 0,
        val sessions: List<Session> = emptyList(),
        val candidates: List<PatternCandidate> = emptyList(),
        val routines: List<Routine> = emptyList(),
        val selectedIndex: Int = 0,
        val execution: ExecutionResult? = null,
        val plantedRoutines: List<String> = emptyList(),
        /** Most-recent package-name tail for live matching. */
        val liveTail: List<String> = emptyList(),
        /** Longest live prefix match across discovered routines. */
        val liveMatchProgress: Int = 0,
    ) {
        // Null when routines is empty or selectedIndex is out of range; approveAndExecute and
        // reject then do nothing.
        val selected: Routine? get() = routines.getOrNull(selectedIndex)
    }

    /**
     * Every update reads the current value and writes a copy, so collectors always receive a whole
     * snapshot rather than partial changes.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Package names of at most the last 8 live events, oldest first; only onLiveEvent touches it.
     */
    private val liveBuffer = ArrayDeque<String>()

    init {
        // Feed live accessibility events into the engine.
        scope.launch {
            // collect handles one event at a time, so live events are stored and matched in
            // arrival order for as long as scope is active.
            RoutineAccessibilityService.liveEvents.collect { onLiveEvent(it) }
        }
    }

    /**
     * Read from config on each access, for display next to the mined scores.
     */
    val promotionThreshold get() = config.promotionThreshold
    val minimumLift get() = config.minLift

    // -- device ---------------------------------------------------------------

    fun refreshDevice() {
        // Updates only the device field; phase, busy and routines are left unchanged.
        val device = resolver.deviceContext()
        _state.value = _state.value.copy(device = device)
        PipelineBus.emit(
            PipelineBus.Stage.SYSTEM, PipelineBus.Status.OK, "기기 컨텍스트",
            "${device.manufacturer} ${device.model} · API ${device.sdkInt}${device.formFactor}" +
                resolver.preferredExperience(device),
            PipelineBus.json.encodeToJsonElement(DeviceContext.serializer(), device),
        )
    }

    // -- collection -----------------------------------------------------------

    /** Replaces the seed events with freshly generated synthetic usage history. */
    suspend fun regenerateSeed(days: Int = 30) {
        // busy stays true until the success copy below or fail clears it.
        setBusy("시드 데이터 생성 중")
        val apps = seedGenerator.plan()
        // An empty plan means no template could be built from installed apps; fail clears busy and
        // stops before anything is deleted.
        if (apps.isEmpty()) {
            fail("설치된 앱으로 만들 수 있는 루틴이 없습니다 (실행 가능 앱 ${catalog.launchableCount()}")
            return
        }
        val filler = seedGenerator.fillerApps(apps)
        val dao = db.dao()
        // Only SEED rows are removed, so imported and live rows survive and repeated runs don't
        // pile up seed history.
        dao.deleteBySource("SEED")
        val events = seedGenerator.generate(apps, filler, days)
        dao.insertEvents(events.map(EventEntity::from))
        // Counts rows from every source, so it can exceed events.size.
        val count = dao.eventCount()
        _state.value = _state.value.copy(
            busy = false,
            message = "",
            eventCount = count,
            plantedRoutines = apps.map { it.template.name },
        )
        // Summarizes the generated row count and the number of planted routines; the templates'
        // names are listed in detail.
        val summary = "시드 히스토리 ${events.size}${apps.size}"
        val detail = apps.joinToString(" | ") { a -> "${a.template.name}: ${a.apps.joinToString("") { it.label }}" }
        PipelineBus.emit(
            PipelineBus.Stage.COLLECT, PipelineBus.Status.OK, summary, detail,
            buildJsonObject {
                put("generated", events.size)
                put("totalEvents", count)
                put("routines", apps.size)
                put("days", days)
            },
        )
    }

    /** Imports real history via UsageStatsManager, replacing earlier imported rows. */
    suspend fun importUsageStats(days: Int = 7) {
        // Without permission it returns before touching state or busy, after only a warning to the
        // bus.
        if (!usageImporter.hasPermission()) {
            PipelineBus.emit(
                PipelineBus.Stage.COLLECT, PipelineBus.Status.WARN,
                "사용정보 접근 권한 없음",
                "설정 > 특별한 앱 접근 > 사용정보 접근 에서 허용하면 실제 지난 7일 이력을 가져옵니다",
            )
            return
        }
        val imported = usageImporter.import(days)
        // Old USAGE_STATS rows are replaced only when the import returned rows, so an empty import
        // keeps earlier history.
        if (imported.isNotEmpty()) {
            val dao = db.dao()
            dao.deleteBySource("USAGE_STATS")
            dao.insertEvents(imported.map(EventEntity::from))
        }
        // Re-read after the insert so the count includes rows from all sources.
        val count = db.dao().eventCount()
        _state.value = _state.value.copy(eventCount = count)
        PipelineBus.emit(
            PipelineBus.Stage.COLLECT, PipelineBus.Status.OK,
            "실제 사용 이력 ${imported.size}",
            "UsageStatsManager 기준 최근 $days",
            buildJsonObject {
                put("imported", imported.size)
                put("totalEvents", count)
            },
        )
    }

    // -- discovery ------------------------------------------------------------

    /** Collects, sessionizes, mines, reasons and plans. Stops at AWAITING_APPROVAL. */
    suspend fun runDiscovery() {
        // Every early exit below goes through fail, which resets busy.
        setBusy("파이프라인 실행 중")
        val device = resolver.deviceContext()
        _state.value = _state.value.copy(device = device)

        // Discovery reads every stored event regardless of source: seed, imported and live
        // together.
        val events = db.dao().allEvents().map { it.toModel() }
        if (events.isEmpty()) {
            fail("이벤트가 없습니다. 먼저 시드 데이터를 생성하세요.")
            return
        }
        _state.value = _state.value.copy(eventCount = events.size)
        PipelineBus.emit(
            PipelineBus.Stage.COLLECT, PipelineBus.Status.OK,
            "${events.size}", sourceBreakdown(events),
        )

        // Sessionize.
        val sessions = sessionizer.sessionize(events)
        // All sessions are kept in state; only the last 80 are serialized for the bus, which keeps
        // that payload bounded.
        _state.value = _state.value.copy(sessions = sessions)
        PipelineBus.emit(
            PipelineBus.Stage.SESSION, PipelineBus.Status.OK, "${sessions.size}",
            "${config.sessionGapMinutes}분을 경계로 사용", PipelineBus.json.encodeToJsonElement(
                ListSerializer(Session.serializer()), sessions.takeLast(80)),
        )

        // Mine.
        val candidates = miner.mine(sessions)
        // candidates holds everything mined for display, and only the promoted subset is reasoned
        // and planned.
        val promoted = miner.promoted(candidates)
        _state.value = _state.value.copy(candidates = candidates)
        PipelineBus.emit(
            PipelineBus.Stage.MINE,
            if (promoted.isEmpty()) PipelineBus.Status.WARN else PipelineBus.Status.OK,
            "${candidates.size}${promoted.size}",
            "임계 routineScore > ${config.promotionThreshold} · lift ${config.minLift}",
            PipelineBus.json.encodeToJsonElement(
                ListSerializer(PatternCandidate.serializer()), candidates.take(12)),
        )
        // Failing here leaves phase and the routines of any earlier run as they were.
        if (promoted.isEmpty()) {
            fail("임계를 넘는 루틴이 없습니다. 시드를 다시 생성하거나 임계를 낮추세요.")
            return
        }

        // Reason + plan.
        PipelineBus.emit(
            PipelineBus.Stage.REASON, PipelineBus.Status.START,
            "${promoted.size}", if (azure.configured) "Azure OpenAI 우선, 실패 시 휴리스틱"
            else "휴리스틱 (Azure 자격증명 미설정)",
        )
        // Patterns are reasoned one after another; a null result from the Azure reasoner makes
        // that pattern use the heuristic hypothesis.
        val routines = promoted.map { pattern ->
            val intent: IntentHypothesis =
                azure.reason(pattern, device) ?: heuristic.reason(pattern, device)
            PipelineBus.emit(
                PipelineBus.Stage.REASON, PipelineBus.Status.OK, intent.intent, intent.summary,
                PipelineBus.json.encodeToJsonElement(IntentHypothesis.serializer(), intent),
            )
            Routine(pattern, intent, ranker.plan(pattern, intent, device))
        }
        // Each routine is saved first; then the set of "discovered:" keys from this run is passed
        // to markMissing.
        for (r in routines) library.saveDiscovered(r)
        library.markMissing(routines.map { "discovered:${it.pattern.key}" }.toSet())
        // Selection resets to the first routine and any earlier execution result is cleared for
        // the new queue.
        _state.value = _state.value.copy(
            busy = false,
            phase = "AWAITING_APPROVAL",
            routines = routines,
            selectedIndex = 0,
            execution = null,
            message = "",
        )
        // routines.first() in the hand-off below can't throw because promoted was non-empty, and
        // map keeps one routine per pattern.
        PipelineBus.emit(
            PipelineBus.Stage.PLAN, PipelineBus.Status.OK, "${routines.size}",
            routines.joinToString(" | ") { "${it.intent.intent}${it.plan.chosen.action.title}" },
            PipelineBus.json.encodeToJsonElement(
                ListSerializer(Routine.serializer()), routines),
        )
        // Hand-off to the user approval step.
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.START,
            "사용자 승인 대기",
            routines.first().plan.chosen.action.rationale,
        )
    }

    fun selectRoutine(index: Int) {
        // Out-of-range indexes are ignored without any state change or bus message.
        if (index !in _state.value.routines.indices) return
        // Clearing execution keeps an old result from showing against a newly selected routine.
        _state.value = _state.value.copy(selectedIndex = index, execution = null)
        val r = _state.value.routines[index]
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.PROGRESS,
            r.intent.intent, r.plan.chosen.action.title,
        )
    }

    // -- execution ------------------------------------------------------------

    /** Executes the selected plan once the user approves it. */
    suspend fun approveAndExecute(): ExecutionResult? {
        // Returns null without setting busy when nothing is selected.
        val routine = _state.value.selected ?: return null
        // Uses the cached device context if present, otherwise queries a fresh one without storing
        // it.
        val device = _state.value.device ?: resolver.deviceContext()
        setBusy("")
        // Acceptance is recorded before execution, so it counts even when every attempt fails.
        ranker.recordAccepted(routine.plan.chosen.action.type)
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.OK, "",
            routine.plan.chosen.action.title,
        )
        val result = executor.execute(routine.plan, device)
        // Every run is logged; succeededWith is null when no strategy worked.
        db.dao().insertExecution(ExecutionEntity(
            timestampMs = System.currentTimeMillis(),
            planId = routine.plan.id,
            intent = routine.intent.intent,
            actionType = routine.plan.chosen.action.type,
            succeededWith = result.succeededWith,
            simulated = result.simulated,
        ))
        // Routines stay in state after DONE, so another one can still be selected.
        _state.value = _state.value.copy(busy = false, phase = "DONE", execution = result)
        // OK only when some strategy succeeded, otherwise FAIL.
        PipelineBus.emit(
            PipelineBus.Stage.EXECUTE,
            if (result.succeededWith != null) PipelineBus.Status.OK else PipelineBus.Status.FAIL,
            if (result.succeededWith != null) "${result.succeededWith})" else "",
            result.attempts.joinToString(" | ") { "${it.strategy}: ${it.detail}" },
            PipelineBus.json.encodeToJsonElement(ExecutionResult.serializer(), result),
        )
        return result
    }

    fun reject() {
        val routine = _state.value.selected ?: return
        // Lowers the preference for the action type, not just for this one routine.
        ranker.recordRejected(routine.plan.chosen.action.type)
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.WARN, "",
            "${routine.plan.chosen.action.type} 선호도를 낮춥니다",
        )
        // Drop it from the queue; if none remain, go back to idle.
        val remaining = _state.value.routines.filterIndexed { i, _ -> i != _state.value.selectedIndex }
        // Phase returns to IDLE only when the queue is empty.
        _state.value = _state.value.copy(
            phase = if (remaining.isEmpty()) "IDLE" else "AWAITING_APPROVAL",
            routines = remaining,
            selectedIndex = 0,
        )
    }

    // -- observation loop -----------------------------------------------------

    /**
     * Handles one live event from the accessibility collector:
     *   1. Persists it so sessions extend on-device.
     *   2. Surfaces a prefix-match progress signal when the live tail
     *      plausibly begins a discovered routine ("step 3 of 4").
     */
    private suspend fun onLiveEvent(event: BehaviorEvent) {
        // Stored before anything else, so a later runDiscovery sees this event even if matching
        // below returns early.
        db.dao().insertEvent(EventEntity.from(event))
        // Maintain a small ring buffer for prefix matching.
        liveBuffer.addLast(event.packageName)
        // Caps the tail at 8: a ninth event drops the oldest package.
        while (liveBuffer.size > 8) liveBuffer.removeFirst()
        val tail = liveBuffer.toList()

        // The count is incremented locally instead of re-queried, one per live event.
        _state.value = _state.value.copy(
            eventCount = _state.value.eventCount + 1,
            liveTail = tail,
        )
        PipelineBus.emit(
            PipelineBus.Stage.COLLECT, PipelineBus.Status.PROGRESS,
            event.appLabel, event.packageName,
        )

        // Suggest any enabled routine whose first app just came to the foreground.
        runCatching {
            // runCatching catches any exception from the library or trigger, so a failing
            // suggestion doesn't stop the prefix matching below.
            for (saved in library.enabled()) {
                // Only the first start app is compared, and only with the package that just
                // arrived.
                if (trigger.startApps(saved).firstOrNull() == event.packageName) {
                    trigger.suggest(saved)
                }
            }
        }

        // Longest-prefix match against discovered routines.
        val best = _state.value.routines
            .map { it to matchedPrefixLength(tail, it.pattern.sequence) }
            .maxByOrNull { it.second }
            ?: return
        // Reached only when at least one routine exists; maxByOrNull returns early on an empty
        // list and keeps the first of equal maxima.
        val (routine, matched) = best
        // No match resets progress silently, with no bus message.
        if (matched == 0) _state.value = _state.value.copy(liveMatchProgress = 0)
        // Emits only when progress changes, so repeated events at the same step don't flood the
        // bus.
        if (matched > 0 && matched != _state.value.liveMatchProgress) {
            _state.value = _state.value.copy(liveMatchProgress = matched)
            PipelineBus.emit(
                PipelineBus.Stage.MINE, PipelineBus.Status.PROGRESS,
                "$matched/${routine.pattern.sequence.size}",
                "${routine.intent.intent}${routine.pattern.labels.joinToString("")}",
            )
        }
    }

    /** Execute a library routine: every action, in order. */
    suspend fun executeSaved(saved: RoutineLibrary.Saved): List<ExecutionResult> {
        // Same device fallback as approveAndExecute.
        val device = _state.value.device ?: resolver.deviceContext()
        setBusy("")
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.OK,
            saved.title, saved.actions.joinToString("") { it.title },
        )
        // Actions run in order, each as its own one-entry plan; every result is collected whether
        // or not earlier ones succeeded.
        val out = saved.actions.map { action -> executor.execute(asPlan(saved, action), device) }
        // Null successes become empty strings in the joined run record.
        library.recordRun(saved.key, out.joinToString("") { it.succeededWith ?: "" })
        _state.value = _state.value.copy(busy = false)
        return out
    }

    private fun asPlan(saved: RoutineLibrary.Saved, action: CandidateAction): ActionPlan {
        // Saved actions aren't ranked again; each gets this constant breakdown and is marked as
        // the chosen action.
        val breakdown = ScoreBreakdown.of(0.4, 0.0, 0.15, 0.1, 0.05)
        val ranked = RankedAction(action, breakdown, true)
        // The id is the key's hashCode as unsigned hex, so key "abc" (hash 96354) gives
        // "saved-17862"; equal keys always give the same id.
        return ActionPlan(
            "saved-${saved.key.hashCode().toUInt().toString(16)}",
            saved.key,
            IntentHypothesis(
                saved.title, saved.summary, saved.summary,
                saved.experience, saved.evidence,
                saved.actions, saved.origin.name.lowercase(),
            ),
            listOf(ranked),
            ranked,
        )
    }

    // -- chat ----------------------------------------------------------------

    /** Builds the context handed to the chat: recent usage + device + routines. */
    suspend fun chatContext(): RoutineChat.Context {
        // Uses the 400 newest events, counts them per (package, label) pair, keeps the 14 most
        // frequent and swaps each pair to (label, package).
        val recent = db.dao().recentEvents(400).map { it.toModel() }
        val top = recent.groupingBy { it.packageName to it.appLabel }.eachCount()
            .entries.sortedByDescending { it.value }.take(14)
            .map { (key, _) -> key.second to key.first }
        val s = _state.value
        return RoutineChat.Context(
            s.device ?: resolver.deviceContext(),
            s.routines,
            top,
            db.dao().eventCount(),
        )
    }

    /**
     * Re-reads the total from the store, picking up rows written outside this engine.
     */
    suspend fun refreshCounts() {
        _state.value = _state.value.copy(
            eventCount = db.dao().eventCount(),
        )
    }

    /** Reads up to [limit] most-recent observations from the local store. */
    suspend fun loadUsageHistory(limit: Int = 600): List<BehaviorEvent> =
        db.dao().recentEvents(limit).map { it.toModel() }

    /** Per-source row count, keyed by EventSource. */
    suspend fun usageCounts(): Map<EventSource, Int> =
        EventSource.entries.associateWith { db.dao().countBySource(it.name) }

    /** Longest k such that the last k entries of tail equal the first k of pattern. */
    private fun matchedPrefixLength(tail: List<String>, pattern: List<String>): Int {
        // Tries every k instead of stopping at the first mismatch, because a shorter k failing
        // doesn't rule out a longer one.
        var best = 0
        // Empty tail or pattern gives 0.
        val maxK = minOf(tail.size, pattern.size)
        for (k in 1..maxK) {
            // Example: tail [a, b, c] with pattern [b, c, d]. k=1 compares [c] with [b] (no), k=2
            // compares [b, c] with [b, c] (yes), k=3 fails, so the result is 2.
            if (tail.takeLast(k) == pattern.take(k)) best = k
        }
        return best
    }

    /**
     * Produces one "source count" entry per EventSource present, in first-seen order.
     */
    private fun sourceBreakdown(events: List<BehaviorEvent>): String =
        events.groupingBy { it.source }.eachCount()
            .entries.joinToString("") { "${it.key} ${it.value}" }

    /**
     * Marks work in progress; every caller must later clear busy itself or through fail.
     */
    private fun setBusy(message: String) {
        _state.value = _state.value.copy(busy = true, message = message)
    }

    /**
     * Clears busy and keeps phase, so a failed run leaves earlier routines in place.
     */
    private fun fail(message: String) {
        _state.value = _state.value.copy(busy = false, message = message)
        PipelineBus.emit(PipelineBus.Stage.SYSTEM, PipelineBus.Status.FAIL, "", message)
    }

    // -- state export ---------------------------------------------------------

    fun encodeState(): JsonElement {
        // Read once so every exported field comes from the same snapshot.
        val s = _state.value
        return buildJsonObject {
            put("phase", s.phase)
            put("eventCount", s.eventCount)
            put("sessionCount", s.sessions.size)
            put("candidateCount", s.candidates.size)
            put("routineCount", s.routines.size)
            put("selectedIndex", s.selectedIndex)
            // Empty when nothing is selected.
            put("reasoner", s.selected?.intent?.reasoner ?: "")
            put("azureConfigured", azure.configured)
        }
    }
}
