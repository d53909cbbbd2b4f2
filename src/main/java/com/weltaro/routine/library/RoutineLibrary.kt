/*
 * Keeps saved routines in the DAO's table and hands them out as decoded Saved values. Discovered
 * routines are keyed "discovered:" plus the pattern key, so a pattern seen again rewrites its row,
 * while authored ones get a timestamp key. Actions and evidence are stored as JSON strings and
 * decoded on read. The change note for a rediscovered pattern is built by parsing text that
 * describePattern wrote earlier, so that format and changeNote's regexes must stay in step.
 * markMissing flags discovered rows as stale, and the next saveDiscovered for that key clears the
 * flag.
 */
package com.weltaro.routine.library

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.Evidence
import com.weltaro.routine.model.PatternCandidate
import com.weltaro.routine.model.Routine
import com.weltaro.routine.store.RoutineDao
import com.weltaro.routine.store.SavedRoutineEntity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * 사용 기록에서 발견되거나 대화로 직접 작성된 루틴을 저장하는 라이브러리.
 */
class RoutineLibrary(private val dao: RoutineDao) {

    /**
     * ignoreUnknownKeys lets rows holding extra JSON fields still decode, and encodeDefaults
     * writes default-valued fields into every stored row.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    suspend fun all(): List<Saved> = dao.savedRoutines().map { it.toModel() }

    suspend fun enabled(): List<Saved> = dao.enabledRoutines().map { it.toModel() }

    suspend fun setEnabled(key: String, enabled: Boolean) {
        dao.setEnabled(key, enabled)
    }

    suspend fun delete(key: String) {
        dao.deleteRoutine(key)
    }

    suspend fun recordRun(key: String, result: String) {
        dao.recordRun(key, System.currentTimeMillis(), result)
    }

    /**
     * 발견된 루틴을 저장하거나 갱신. 다시 등장하는 패턴은 하나의 줄을 덮어쓰고
     * 리비전 번호를 늘림. `createdAt` (처음 봤을 때), `enabled` (사용자 선택), 실행 기록은
     * 유지. 관측 횟수나 점수가 바뀌면 변경 사항을 한 줄로 기록.
     */
    suspend fun saveDiscovered(routine: Routine) {
        // The prefix keeps discovered keys apart from "authored:" keys, and the seenKeys passed to
        // markMissing must carry this same prefix to match.
        val key = "discovered:${routine.pattern.key}"
        // The previous row, if any, supplies createdAt, enabled, run history and revision; with no
        // row, enabled starts false and revision becomes 1.
        val existing = dao.savedRoutine(key)
        val now = System.currentTimeMillis()
        dao.saveRoutine(
            SavedRoutineEntity(
                key = key,
                createdAt = existing?.createdAt ?: now,
                title = routine.intent.intent,
                summary = routine.intent.summary,
                experience = routine.intent.requiredExperience,
                origin = Origin.DISCOVERED.name,
                originDetail = describePattern(routine.pattern),
                actionsJson = encodeActions(listOf(routine.plan.chosen.action)),
                evidenceJson = encodeEvidence(routine.intent.evidence),
                enabled = existing?.enabled ?: false,
                lastRunAt = existing?.lastRunAt,
                lastRunResult = existing?.lastRunResult,
                revision = (existing?.revision ?: 0) + 1,
                updatedAt = now,
                changeNote = existing?.let { changeNote(it.originDetail, routine) },
                stale = false,
            )
        )
    }

    /** 이번 기록에 더 이상 등장하지 않는, 발견된 루틴을 stale 표시. */
    suspend fun markMissing(seenKeys: Set<String>) {
        // Loads every row and filters in memory: authored rows are never marked, and rows already
        // stale are skipped so the note is not rewritten.
        dao.savedRoutines()
            .filter { it.origin == Origin.DISCOVERED.name && !it.stale && it.key !in seenKeys }
            .forEach { dao.markStale(it.key, "최근 기록에서 이 패턴이 보이지 않습니다") }
    }

    /** 이전 originDetail과 새 Routine을 비교해 뭐가 달라졌는지 한 줄로. 아무것도 없으면 null. */
    private fun changeNote(previousDetail: String, routine: Routine): String? {
        // Reads back the number after "점수" that describePattern wrote, already rounded to two
        // decimals.
        val before = Regex("""점수 ([0-9.]+)""").find(previousDetail)
            ?.groupValues?.get(1)?.toDoubleOrNull()
        // Matches the "N회 /" occurrence count from describePattern's text; if either regex fails,
        // that part of the note is left out.
        val beforeCount = Regex("""(\d+)회 /""").find(previousDetail)
            ?.groupValues?.get(1)?.toIntOrNull()
        val after = routine.pattern.metrics.routineScore
        val afterCount = routine.pattern.occurrences

        val parts = mutableListOf<String>()
        if (beforeCount != null && beforeCount != afterCount)
            parts += "관측 ${beforeCount} → ${afterCount}회"
        // Differences under 0.005 would print the same at two decimals, so they are ignored; for
        // example, 0.72 and 0.7249 give no score note.
        if (before != null && abs(before - after) >= 0.005)
            parts += "점수 ${"%.2f".format(before)} → ${"%.2f".format(after)}"
        // With count 5 → 7 and score 0.72 → 0.75 this returns "관측 5 → 7회 · 점수 0.72 → 0.75"; with
        // neither change it returns null.
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    /** 사용자가 대화에서 직접 설명해 만든 루틴 저장. 생성된 키를 반환. */
    suspend fun saveAuthored(
        intent: String,
        summary: String,
        experience: String,
        request: String,
        actions: List<CandidateAction>,
    ): String {
        // The key is only the current millisecond, and the routine is stored disabled at revision
        // 1.
        val key = "authored:${System.currentTimeMillis()}"
        dao.saveRoutine(
            SavedRoutineEntity(
                key = key,
                createdAt = System.currentTimeMillis(),
                title = intent,
                summary = summary,
                experience = experience,
                origin = Origin.AUTHORED.name,
                originDetail = request,
                actionsJson = encodeActions(actions),
                evidenceJson = encodeEvidence(emptyList()),
                enabled = false,
                revision = 1,
                updatedAt = System.currentTimeMillis(),
            )
        )
        // The key is returned so the caller can enable, run or delete this routine later.
        return key
    }

    private fun describePattern(p: PatternCandidate): String {
        // A typicalMinuteOfDay of 545 becomes "09:05".
        val hhmm = "%02d:%02d".format(p.typicalMinuteOfDay / 60, p.typicalMinuteOfDay % 60)
        return "${p.timeContext.label} $hhmm 무렵 ${p.labels.joinToString(" → ")} · " +
            "${p.occurrences}회 / ${p.distinctDays}일 · 우연 대비 ${"%.1f".format(p.metrics.lift)}배 · " +
            "점수 ${"%.2f".format(p.metrics.routineScore)}"
    }

    private fun encodeActions(actions: List<CandidateAction>) =
        json.encodeToString(ListSerializer(CandidateAction.serializer()), actions)

    private fun encodeEvidence(evidence: List<Evidence>) =
        json.encodeToString(ListSerializer(Evidence.serializer()), evidence)

    /**
     * Unreadable stored values fall back instead of throwing: an unknown origin name becomes
     * DISCOVERED and undecodable action or evidence JSON becomes an empty list.
     */
    private fun SavedRoutineEntity.toModel(): Saved = Saved(
        key = key,
        title = title,
        summary = summary,
        experience = experience,
        origin = runCatching { Origin.valueOf(origin) }.getOrDefault(Origin.DISCOVERED),
        originDetail = originDetail,
        actions = runCatching {
            json.decodeFromString(ListSerializer(CandidateAction.serializer()), actionsJson)
        }.getOrDefault(emptyList()),
        evidence = runCatching {
            json.decodeFromString(ListSerializer(Evidence.serializer()), evidenceJson)
        }.getOrDefault(emptyList()),
        enabled = enabled,
        createdAt = createdAt,
        lastRunAt = lastRunAt,
        lastRunResult = lastRunResult,
        revision = revision,
        updatedAt = updatedAt,
        changeNote = changeNote,
        stale = stale,
    )

    /**
     * The enum's name is what gets stored in the origin column, and label is the text shown for
     * it.
     */
    enum class Origin(val label: String) { DISCOVERED("사용 기록에서 발견"), AUTHORED("대화로 직접 작성") }

    /**
     * The decoded form of a stored row, with actions and evidence as lists instead of JSON
     * strings.
     */
    data class Saved(
        val key: String,
        val title: String,
        val summary: String,
        val experience: String,
        val origin: Origin,
        val originDetail: String,
        val actions: List<CandidateAction>,
        val evidence: List<Evidence>,
        val enabled: Boolean,
        val createdAt: Long,
        val lastRunAt: Long?,
        val lastRunResult: String?,
        val revision: Int,
        val updatedAt: Long,
        val changeNote: String?,
        val stale: Boolean,
    )
}
