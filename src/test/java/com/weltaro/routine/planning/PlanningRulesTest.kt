/*
 * Exercises planning against Robolectric's package manager. CapabilityResolver decides whether an
 * action can run on the installed apps. ActionRanker scores the actions that
 * HeuristicIntentReasoner proposes, picks one, and shifts an action's preference after it is
 * accepted. The resolver is lazy, so it is built at first use inside a test.
 */
package com.weltaro.routine.planning

import com.weltaro.routine.TestApps
import com.weltaro.routine.collector.AppCatalog
import com.weltaro.routine.reasoning.HeuristicIntentReasoner
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.PatternCandidate
import com.weltaro.routine.model.PatternMetrics
import com.weltaro.routine.mining.TimeContext
import com.weltaro.routine.collector.AppCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanningRulesTest {
    private val resolver by lazy { CapabilityResolver(TestApps.context, AppCatalog(TestApps.context)) }

    @Test
    fun availabilityNamesWhatIsMissing() {
        TestApps.install("com.example.news", "뉴스앱")
        val device = resolver.deviceContext()
        // Builds an action with an empty title and rationale and only an apps param, a
        // comma-separated package list; only the reason text is checked, and null means the action
        // is available.
        fun reason(type: String, apps: String) = resolver.availability(CandidateAction(type, "", "", mapOf("apps" to apps)), device).reason
        assertEquals("앱 페어에는 앱 2개가 필요", reason("AI_GENERATED_APP_PAIR", "com.example.news"))
        assertEquals("미설치 앱: com.example.gone", reason("AI_GENERATED_APP_PAIR", "com.example.news,com.example.gone"))
        // Spaces around a comma are ignored, and the trimmed single package for LAUNCH_SEQUENCE
        // below shows the same.
        assertEquals("미설치 앱: com.example.gone", reason("AI_GENERATED_APP_PAIR", "com.example.news, com.example.gone"))
        assertEquals(null, reason("LAUNCH_SEQUENCE", "com.example.news"))
        assertEquals(null, reason("LAUNCH_SEQUENCE", " com.example.news "))
        assertEquals("알 수 없는 액션 타입", reason("SOMETHING", ""))
    }

    @Test
    fun rankerChoosesTheBestAvailableActionAndLearnsFromAnswers() = runBlocking {
        // The second app is not installed: the pair and the replay can't run, so the top score loses to the notice.
        TestApps.install("com.example.news", "뉴스앱")
        // Packages, labels and categories are parallel lists, and the second package is never
        // installed.
        val pattern = PatternCandidate(listOf("com.example.news", "com.example.gone"), listOf("뉴스앱", "없는앱"),
            listOf(AppCategory.NEWS, AppCategory.UNKNOWN), TimeContext.MORNING, 8, 8, 480,
            PatternMetrics(0.5, 0.9, 0.9, 0.9, 3.0, 0.8), emptyList())
        val device = resolver.deviceContext()
        val intent = HeuristicIntentReasoner().reason(pattern, device)
        val ranker = ActionRanker(TestApps.context, resolver)
        val plan = ranker.plan(pattern, intent, device)
        assertEquals(setOf("AI_GENERATED_APP_PAIR", "LAUNCH_SEQUENCE"),
            plan.ranked.filterNot { it.capabilityAvailable }.map { it.action.type }.toSet())
        assertEquals("NOTIFY_SUGGESTION", plan.chosen.action.type)

        val before = plan.ranked.first { it.action.type == "NOTIFY_SUGGESTION" }.score.userPreference
        ranker.recordAccepted("NOTIFY_SUGGESTION")
        val after = ranker.plan(pattern, intent, device).ranked.first { it.action.type == "NOTIFY_SUGGESTION" }.score.userPreference
        // One accepted answer raises NOTIFY_SUGGESTION's preference from 0.05 to 0.15, a step of
        // 0.1, and the ranker keeps it across plan calls.
        assertEquals(0.05, before, 1e-9)
        assertEquals(0.15, after, 1e-9)
    }
}
