/*
 * Ranks an intent's candidate actions for a detected pattern, picks one to run, and stores accept
 * and reject counts that shape later rankings. plan asks the CapabilityResolver for the device's
 * preferred experience, scores every candidate, sorts them by the breakdown's total and wraps the
 * result in an ActionPlan. Each score has five parts: intent fit by experience and action type, a
 * preference share from the stored counts, a capability bonus, efficiency scaled by the pattern's
 * routine score, and a cost. recordAccepted and recordRejected write the same keys that
 * preferenceFor reads.
 */
package com.weltaro.routine.planning

import android.content.Context
import android.content.SharedPreferences
import com.weltaro.routine.model.ActionPlan
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.PatternCandidate
import com.weltaro.routine.model.RankedAction
import com.weltaro.routine.model.ScoreBreakdown

/** 의도 적합도 + 사용자 선호 + 가능성 + 효율 + 비용으로 액션을 랭킹. */
class ActionRanker(context: Context, private val resolver: CapabilityResolver) {
    /**
     * Holds per-action-type accepted_ and rejected_ counters, so the key format must stay
     * identical in preferenceFor, recordAccepted and recordRejected.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("routine_prefs", Context.MODE_PRIVATE)

    fun plan(pattern: PatternCandidate, intent: IntentHypothesis, device: DeviceContext): ActionPlan {
        val preferred = resolver.preferredExperience(device)
        val ranked = intent.candidateActions
            .map { score(it, intent, pattern, device, preferred) }
            .sortedByDescending { it.score.total }
        // Picks the highest-scoring available action and falls back to the top-ranked unavailable
        // one only when none is available, so chosen can still be unexecutable and
        // capabilityAvailable must be checked.
        val chosen = ranked.firstOrNull { it.capabilityAvailable } ?: ranked.first()
        // The id joins the pattern key's hash as unsigned hex with the current millis modulo
        // 100000, so ids for the same pattern can repeat once that counter wraps.
        return ActionPlan(
            id = "plan-${pattern.key.hashCode().toUInt().toString(16)}-${System.currentTimeMillis() % 100000}",
            patternKey = pattern.key,
            intent = intent,
            ranked = ranked,
            chosen = chosen,
        )
    }

    private fun score(
        action: CandidateAction,
        intent: IntentHypothesis,
        pattern: PatternCandidate,
        device: DeviceContext,
        preferredExperience: String,
    ): RankedAction {
        // Availability is computed once and reused for capability, cost and the reported reason;
        // intent fit falls back to the Reduced Switching Cost row when the experience has no row
        // and to 0.05 when the type is missing, e.g. an unknown experience with LAUNCH_SEQUENCE
        // yields 0.22.
        val avail = resolver.availability(action, device)

        // ① 의도 적합도 — 이 액션이 필요한 UX를 얼마나 만들어 내나
        val intentFit = INTENT_FIT[intent.requiredExperience]?.get(action.type)
            ?: INTENT_FIT.getValue("Reduced Switching Cost")[action.type] ?: 0.05

        // ② 사용자 선호 — 과거 수락/거절 이력 기반
        val pref = preferenceFor(action.type)

        // ③ 가능성
        val capability = when {
            // An unavailable action gets no capability credit and also takes the extra 0.30 cost
            // below.
            !avail.available -> 0.0
            // App pairs earn 0.25 instead of 0.15 only when the preferred experience is a windowed
            // one, i.e. anything but Split Screen.
            action.type == "AI_GENERATED_APP_PAIR" &&
                preferredExperience in setOf("Multi Window", "Large Canvas", "Desktop Window Layout") -> 0.25
            else -> 0.15
        }

        // ④ 효율 — 많이 반복되는 패턴일수록 자동화 가치가 큼
        val efficiency = BASE_EFFICIENCY[action.type] ?: 0.05
        // Efficiency enters the breakdown as base times routineScore, e.g. CONNECTIVITY_PROFILE
        // 0.15 with routineScore 0.8 gives 0.12.
        val routineScale = pattern.metrics.routineScore

        // ⑤ 비용 — 해당 능력이 없으면 큰 패널티
        var cost = EXECUTION_COST[action.type] ?: 0.05
        // E.g. an unavailable AI_GENERATED_APP_PAIR carries 0.08 + 0.30 = 0.38 cost.
        if (!avail.available) cost += 0.30

        return RankedAction(
            action = action,
            score = ScoreBreakdown.of(intentFit, pref, capability, efficiency * routineScale, cost),
            capabilityAvailable = avail.available,
            unavailableReason = avail.reason,
        )
    }

    /**
     * Scales the accepted share to 0..0.15, e.g. 3 accepted and 1 rejected give 0.1125; no history
     * gives 0.05, the same as a one-in-three acceptance rate.
     */
    private fun preferenceFor(actionType: String): Double {
        val accepted = prefs.getInt("accepted_$actionType", 0)
        val rejected = prefs.getInt("rejected_$actionType", 0)
        val total = accepted + rejected
        if (total == 0) return 0.05
        // 수락이 많을수록 가산, 거절이 많을수록 감산
        return (0.15 * accepted / total).coerceIn(0.0, 0.15)
    }

    /**
     * Increments the counter that preferenceFor reads; apply() updates the in-memory value at once
     * and writes to disk asynchronously.
     */
    fun recordAccepted(actionType: String) =
        prefs.edit().putInt("accepted_$actionType", prefs.getInt("accepted_$actionType", 0) + 1).apply()

    fun recordRejected(actionType: String) =
        prefs.edit().putInt("rejected_$actionType", prefs.getInt("rejected_$actionType", 0) + 1).apply()

    companion object {
        // Rows are keyed by intent.requiredExperience and columns by action type, and the Reduced
        // Switching Cost row doubles as the default row.
        private val INTENT_FIT: Map<String, Map<String, Double>> = mapOf(
            "Simultaneous Information View" to mapOf(
                "AI_GENERATED_APP_PAIR" to 0.40, "LAUNCH_SEQUENCE" to 0.18,
                "NOTIFY_SUGGESTION" to 0.10, "CONNECTIVITY_PROFILE" to 0.05, "HARDWARE_PROFILE" to 0.05),
            "Low-stimulus Playback" to mapOf(
                "HARDWARE_PROFILE" to 0.38, "LAUNCH_SEQUENCE" to 0.20,
                "AI_GENERATED_APP_PAIR" to 0.12, "NOTIFY_SUGGESTION" to 0.10, "CONNECTIVITY_PROFILE" to 0.15),
            "Hands-free Transition" to mapOf(
                "CONNECTIVITY_PROFILE" to 0.40, "LAUNCH_SEQUENCE" to 0.22,
                "HARDWARE_PROFILE" to 0.14, "NOTIFY_SUGGESTION" to 0.10, "AI_GENERATED_APP_PAIR" to 0.08),
            "Reduced Switching Cost" to mapOf(
                "AI_GENERATED_APP_PAIR" to 0.34, "LAUNCH_SEQUENCE" to 0.22,
                "NOTIFY_SUGGESTION" to 0.12, "CONNECTIVITY_PROFILE" to 0.05, "HARDWARE_PROFILE" to 0.05),
        )
        // 어느 액션이 자동화 가치가 더 큰가 (반복 패턴 증폭 전 기본값)
        private val BASE_EFFICIENCY = mapOf(
            "AI_GENERATED_APP_PAIR" to 0.20,
            "LAUNCH_SEQUENCE" to 0.08,
            "HARDWARE_PROFILE" to 0.12,
            "CONNECTIVITY_PROFILE" to 0.15,
            "NOTIFY_SUGGESTION" to 0.04,
        )
        // Action types missing here cost 0.05, the same default the other tables use.
        private val EXECUTION_COST = mapOf(
            "AI_GENERATED_APP_PAIR" to 0.08,
            "LAUNCH_SEQUENCE" to 0.03,
            "HARDWARE_PROFILE" to 0.05,
            "CONNECTIVITY_PROFILE" to 0.05,
            "NOTIFY_SUGGESTION" to 0.01,
        )
    }
}
