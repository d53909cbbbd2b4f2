/*
 * Turns a mined app-sequence candidate into an intent hypothesis by first choosing a profile
 * (intent, goal, experience) from the set of app categories and the time-of-day context, then
 * deriving the summary, evidence and recommended actions from that profile and the candidate's
 * metrics. The reasoner holds no mutable state, so calls can happen in any order and the same
 * candidate always yields the same result. experienceFor and intentNameFor rerun the same profile
 * selection that reason uses, so they always agree with a full hypothesis.
 */
package com.weltaro.routine.reasoning

import com.weltaro.routine.collector.AppCategory
import com.weltaro.routine.collector.AppCategory.AUDIO
import com.weltaro.routine.collector.AppCategory.BROWSER
import com.weltaro.routine.collector.AppCategory.FINANCE
import com.weltaro.routine.collector.AppCategory.GAME
import com.weltaro.routine.collector.AppCategory.HEALTH
import com.weltaro.routine.collector.AppCategory.NAVIGATION
import com.weltaro.routine.collector.AppCategory.NEWS
import com.weltaro.routine.collector.AppCategory.PRODUCTIVITY
import com.weltaro.routine.collector.AppCategory.SHOPPING
import com.weltaro.routine.collector.AppCategory.SOCIAL
import com.weltaro.routine.collector.AppCategory.VIDEO
import com.weltaro.routine.mining.TimeContext
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.Evidence
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.PatternCandidate

/**
 * Deterministic, rule-based reasoner. It looks at *what kind* of apps a routine combines and *when*
 * it happens, and turns that into a Korean intent hypothesis plus a matching target experience and
 * recommended actions.
 */
class HeuristicIntentReasoner : IntentReasoner {

    override val name: String = "heuristic"

    /**
     * Always returns a non-null hypothesis, although the interface allows null.
     */
    override suspend fun reason(
        candidate: PatternCandidate,
        device: DeviceContext,
    ): IntentHypothesis {
        // The profile is computed once here, so the intent, goal, required experience and action
        // list in the hypothesis always come from the same rule.
        val profile = profileFor(candidate)
        // For example, a typical minute of 450 formats as "07:30".
        val time = formatMinuteOfDay(candidate.typicalMinuteOfDay)
        val labels = candidate.labels.joinToString(" → ")

        // The summary is the time sentence followed by the category description, which can be an
        // empty string, leaving a trailing space.
        return IntentHypothesis(
            intent = profile.intent,
            summary = "${candidate.timeContext.label} $time 무렵 $labels 순서를 반복합니다. " +
                describeCategories(candidate),
            userGoal = profile.goal,
            requiredExperience = profile.experience,
            evidence = buildEvidence(candidate, time),
            candidateActions = actionsFor(profile.experience, candidate),
            reasoner = name,
        )
    }

    /** The experience this routine should optimise. */
    fun experienceFor(candidate: PatternCandidate): String = profileFor(candidate).experience

    /** The user-facing intent label for this routine. */
    fun intentNameFor(candidate: PatternCandidate): String = profileFor(candidate).intent

    // region profile

    private data class Profile(val intent: String, val goal: String, val experience: String)

    /**
     * Rules are tried top to bottom and the first match wins, so order decides overlaps. For
     * example, {FINANCE, NEWS, VIDEO, AUDIO} becomes the investment profile, not media. Any new
     * rule must be placed with this precedence in mind.
     */
    private fun profileFor(candidate: PatternCandidate): Profile {
        /**
         * Converting to a set drops order and duplicates, so [SOCIAL, SOCIAL, SOCIAL] has size 1
         * and reaches the same-category rule near the end.
         */
        val cats = candidate.categories.toSet()
        /**
         * Only NIGHT and DAWN count as late. This flag also lets a single VIDEO or AUDIO app
         * trigger the media rule.
         */
        val lateOrNight =
            candidate.timeContext == TimeContext.NIGHT || candidate.timeContext == TimeContext.DAWN
        val morning = candidate.timeContext == TimeContext.MORNING
        return when {
            // 금융 + 뉴스/브라우저: 시장 정보와 보유 포지션을 같이 보며 판단.
            hasAll(cats, FINANCE) && has(cats, NEWS, BROWSER) ->
                Profile("투자 판단 지원", "시장 정보를 확인하면서 동시에 보유 포지션을 판단한다", Experience.SIMULTANEOUS)

            // 미디어 감상: 영상과 오디오를 함께 쓰거나, 밤·새벽이면 둘 중 하나만 있어도 잡는다.
            hasAll(cats, VIDEO, AUDIO) || (lateOrNight && has(cats, VIDEO, AUDIO)) ->
                if (lateOrNight) Profile("취침 전 미디어 소비", "잠들기 전 자극을 낮춘 상태로 콘텐츠를 소비한다", Experience.LOW_STIMULUS)
                else Profile("미디어 이어보기", "영상과 소리를 오가며 콘텐츠를 소비한다", Experience.REDUCED_SWITCHING)

            // 길안내 + 오디오/소셜: 이동 준비.
            has(cats, NAVIGATION) && has(cats, AUDIO, SOCIAL) ->
                Profile("이동 준비", "이동을 시작하면서 길안내와 오디오를 함께 준비한다", Experience.HANDS_FREE)

            // 길안내만 있는 경우: 아침이면 출근 이동.
            has(cats, NAVIGATION) ->
                Profile(if (morning) "출근 이동" else "이동", "화면을 보지 않고도 이동에 필요한 정보를 유지한다", Experience.HANDS_FREE)
            // Reached only when no earlier rule matched. At night, {HEALTH, AUDIO} already matches
            // the media rule through lateOrNight, so it becomes bedtime media rather than a
            // workout.
            hasAll(cats, HEALTH) && has(cats, AUDIO) ->
                Profile("운동 루틴", "운동하는 동안 기록과 소리를 같이 유지한다", Experience.HANDS_FREE)

            // 생산성 + 브라우저/뉴스: 찾아본 내용을 문서로 옮기는 작업.
            has(cats, PRODUCTIVITY) && has(cats, BROWSER, NEWS) ->
                Profile("자료 참조 작업", "찾아본 내용을 곧바로 문서에 옮긴다", Experience.SIMULTANEOUS)

            // 비교 구매: 후보 상품을 비교하면서 결정.
            has(cats, SHOPPING) && has(cats, BROWSER, SOCIAL) ->
                Profile("비교 후 구매", "상품을 비교하면서 결정을 확인받는다", Experience.SIMULTANEOUS)

            // 소셜 + 브라우저/영상/쇼핑: 대화하며 참조.
            has(cats, SOCIAL) && has(cats, BROWSER, VIDEO, SHOPPING) ->
                Profile("대화하며 참조", "대화를 이어가면서 이야기 중인 내용을 함께 본다", Experience.SIMULTANEOUS)

            // 게임 + 소셜: 게임 중 소통.
            hasAll(cats, GAME) && has(cats, SOCIAL) ->
                Profile("게임 중 소통", "게임을 하면서 대화를 놓치지 않는다", Experience.SIMULTANEOUS)

            // 같은 종류의 앱 사이를 오가는 루틴.
            cats.size == 1 && candidate.sequence.size >= 2 ->
                Profile("${cats.first().label} 앱 전환", "같은 종류의 앱 사이를 오가는 전환 비용을 줄인다", Experience.REDUCED_SWITCHING)

            else ->
                Profile("${candidate.timeContext.label} ${candidate.labels.firstOrNull() ?: "앱"} 루틴", "${candidate.timeContext.label}에 반복되는 앱 전환을 줄인다", Experience.SIMULTANEOUS)
        }
    }

    /**
     * Any-of test: true if at least one wanted category is present. It returns false for an empty
     * wanted list.
     */
    private fun has(cats: Set<AppCategory>, vararg wanted: AppCategory): Boolean =
        wanted.any { it in cats }

    /**
     * All-of test. It returns true for an empty wanted list, and with one argument it behaves
     * exactly like has.
     */
    private fun hasAll(cats: Set<AppCategory>, vararg wanted: AppCategory): Boolean =
        wanted.all { it in cats }

    /**
     * zip stops at the shorter of labels and categories, so unmatched trailing entries are
     * dropped. If every category is UNKNOWN, the result is an empty string.
     */
    private fun describeCategories(candidate: PatternCandidate): String {
        val named = candidate.labels.zip(candidate.categories)
            .filter { (_, category) -> category != AppCategory.UNKNOWN }
            .joinToString(", ") { (label, category) -> "$label(${category.label})" }
        return if (named.isBlank()) "" else "$named 조합입니다."
    }

    /**
     * Always returns exactly three actions, with the experience-specific one first and then the
     * replay and notification actions. The branch mapping matches Experience.primaryActionType.
     */
    fun actionsFor(experience: String, candidate: PatternCandidate): List<CandidateAction> {
        // Only the first two apps are used for the pair. With a single app, the title falls back
        // to the "앱2" placeholder and params list just that one app.
        val apps = candidate.sequence.take(2)
        val labels = candidate.labels.take(2)
        // Unlike the pair action, this action carries the full sequence, e.g. "a,b,c" for three
        // apps.
        val openAction = CandidateAction(
            type = ActionType.LAUNCH_SEQUENCE,
            title = "순서대로 앱 실행",
            rationale = "관찰된 순서를 그대로 재생합니다. 전환 비용은 그대로 남습니다.",
            params = mapOf(
                "apps" to candidate.sequence.joinToString(","),
                "labels" to candidate.labels.joinToString(","),
            ),
        )
        // The param holds the raw minute, e.g. "450", while the title shows the formatted "07:30".
        val notifyAction = CandidateAction(
            type = ActionType.NOTIFY,
            title = "${formatMinuteOfDay(candidate.typicalMinuteOfDay)} 에 알림으로 제안",
            rationale = "개입은 가장 적지만 사용자가 직접 앱을 열어야 합니다.",
            params = mapOf("atMinute" to candidate.typicalMinuteOfDay.toString()),
        )

        // Any experience other than LOW_STIMULUS or HANDS_FREE falls through to the app-pair
        // branch, including SIMULTANEOUS, REDUCED_SWITCHING and unrecognised strings.
        return when (experience) {
            Experience.LOW_STIMULUS -> listOf(
                CandidateAction(
                    type = ActionType.HARDWARE,
                    title = "밝기·사운드 낮추기",
                    rationale = "이 시간대의 반복은 콘텐츠보다 환경 설정의 문제입니다.",
                    params = mapOf("brightness" to "15", "audioMode" to "NIGHT"),
                ),
                openAction,
                notifyAction,
            )
            Experience.HANDS_FREE -> listOf(
                CandidateAction(
                    type = ActionType.CONNECTIVITY,
                    title = "이동 프로파일 (블루투스 연결)",
                    rationale = "이동 중에는 화면보다 연결 상태가 경험을 결정합니다.",
                    params = mapOf("bluetooth" to "ENABLE", "apps" to candidate.sequence.joinToString(",")),
                ),
                openAction,
                notifyAction,
            )
            else -> listOf(
                CandidateAction(
                    type = ActionType.APP_PAIR,
                    title = "${labels.getOrNull(0) ?: "앱1"} + ${labels.getOrNull(1) ?: "앱2"} 앱 페어",
                    rationale = "두 화면을 번갈아 보는 대신 동시에 두면 전환 비용이 사라집니다.",
                    params = mapOf(
                        "apps" to apps.joinToString(","),
                        "labels" to labels.joinToString(","),
                        "layout" to "VERTICAL_SPLIT",
                        "ratio" to "50:50",
                    ),
                ),
                openAction,
                notifyAction,
            )
        }
    }

    /**
     * Always produces four metric-based items, plus a fifth only when screen semantics were
     * sampled.
     */
    private fun buildEvidence(candidate: PatternCandidate, time: String): List<Evidence> {
        val m = candidate.metrics
        return buildList {
            // Coverage is shown as a rounded percentage, e.g. 0.425 displays as "43%", and the raw
            // fraction is used as the strength.
            add(
                Evidence(
                    label = "반복 규칙성",
                    detail = "${candidate.occurrences}회 관측 · 가능했던 날의 ${"%.0f".format(m.dayCoverage * 100)}%에서 발생",
                    strength = m.dayCoverage,
                ),
            )
            add(
                Evidence(
                    label = "시간 집중도",
                    detail = "${candidate.timeContext.label} $time 무렵에 몰림 (집중도 ${"%.2f".format(m.temporalFocus)})",
                    strength = m.temporalFocus,
                ),
            )
            // Lift is scaled so that 4× chance maps to full strength. For example, lift 2.0 gives
            // 0.5, and lift 6.0 is clamped to 1.0.
            add(
                Evidence(
                    label = "우연 대비",
                    detail = "무작위보다 ${"%.1f".format(m.lift)}배 자주 이어짐",
                    strength = (m.lift / 4.0).coerceIn(0.0, 1.0),
                ),
            )
            // Confidence is passed through as the strength without clamping, unlike lift.
            add(
                Evidence(
                    label = "전이 확률",
                    detail = "앱 간 이동이 우연이 아님 (기하평균 ${"%.2f".format(m.confidence)})",
                    strength = m.confidence,
                ),
            )
            // Semantic evidence gets a fixed strength of 0.6 because it carries no metric of its
            // own.
            if (candidate.sampleSemantics.isNotEmpty()) {
                add(
                    Evidence(
                        label = "화면 의미",
                        detail = candidate.sampleSemantics.joinToString(", "),
                        strength = 0.6,
                    ),
                )
            }
        }
    }

    // endregion
}
