/*
 * Drives MainActivity's Compose screens under Robolectric through user flows. These cover
 * discovering routines, approving or rejecting one, switching, running and deleting saved
 * routines, seeding and filtering usage, reading the activity log, chatting without credentials,
 * and the setup and dashboard screens. A rule ordered before the compose rule empties the store,
 * installs the seed apps and resets PipelineBus, so each test starts from the same data. The
 * helpers find nodes by their Korean text, wait up to 20 seconds for background work, and read
 * counts out of labels.
 */
package com.weltaro.routine.ui

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.weltaro.routine.TestApps
import com.weltaro.routine.pipeline.PipelineBus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Before the activity starts, so its first counts read the emptied store. */
    @get:Rule(order = 0)
    val store = object : ExternalResource() {
        override fun before() {
            TestApps.clearStore()
            TestApps.installSeedApps()
            PipelineBus.reset()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls until at least one node matches; waitUntil fails the test once 20 seconds pass.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(timeoutMillis = 20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /** The number in a "… N개" label. */
    private fun count(label: String): Int {
        // The Text property is a list of strings, so its parts are joined before matching.
        val text = compose.onNodeWithText(label, substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString { it.text }
        // Takes the first digits directly before 개, so "발견된 루틴 3개" gives 3; a label with no such
        // number throws on !!.
        return Regex("""(\d+)개""").find(text)!!.groupValues[1].toInt()
    }

    private fun discover() {
        compose.onNodeWithText("루틴 찾기").performClick()
        waitFor(hasText("다시 찾기"))
    }

    private fun open(row: String) {
        // Scrolls the first scrollable node until the row is composed, since a row that is off
        // screen can't be clicked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(row))
        compose.onNodeWithText(row).performClick()
    }

    private fun openFirstRoutine() =
        compose.onAllNodes(hasText(" → ", substring = true) and hasClickAction()).onFirst().performClick()

    @Test
    fun discoverThenApproveShowsResult() {
        discover()
        openFirstRoutine()
        compose.onNodeWithText("승인하고 실행").performClick()
        waitFor("실행 결과")
    }

    @Test
    fun rejectReturnsHomeWithOneRoutineFewer() {
        discover()
        val before = count("발견된 루틴")
        openFirstRoutine()
        compose.onNodeWithText("거절").performClick()
        // Lets recomposition finish, so the count is read after the rejected routine has left the
        // list.
        compose.waitForIdle()
        assertEquals(before - 1, count("발견된 루틴"))
    }

    @Test
    fun librarySwitchRunAndDelete() {
        discover()
        open("내 루틴")
        waitFor("활성화")
        val before = count("저장된 루틴")
        compose.onAllNodesWithText("활성화").onFirst().performClick()
        // Waits for any toggled-on node to appear after activation.
        waitFor(isOn())
        compose.onAllNodesWithText("실행").onFirst().performClick()
        waitFor("실행 결과")
        compose.onAllNodesWithText("삭제").onFirst().performClick()
        compose.waitUntil(20_000) { count("저장된 루틴") == before - 1 }
    }

    @Test
    fun usageSeedAndFilter() {
        open("사용 내역")
        compose.onNodeWithText("시드 다시 만들기").performClick()
        // Waits until no text contains "예시 0건", so seeding has finished before the filters are
        // tried.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("예시 0건", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasText("실제 사용") and hasClickAction()).performClick()
        waitFor(hasText("기록이 없습니다"))
        compose.onNode(hasText("예시") and hasClickAction()).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("기록이 없습니다").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun activityLogListsThePipelineEvents() {
        discover()
        open("활동 로그")
        for (stage in listOf("COLLECT", "PLAN")) {
            // The expected title is the last event this stage published to PipelineBus during
            // discovery, and the card must pair it with a sibling "<stage> · OK" line.
            val event = PipelineBus.replayCache().last { it.stage == stage }
            val card = hasText(event.title) and hasAnySibling(hasText("$stage · OK"))
            compose.onNode(hasScrollAction()).performScrollToNode(card)
            compose.onNode(card).assertIsDisplayed()
        }
    }

    @Test
    fun chatWithoutCredentialsShowsNotice() {
        compose.onNodeWithText("대화로 루틴 만들기").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("아침 루틴 만들어줘")
        compose.onNodeWithText("보내기").performClick()
        waitFor("대화 모드는 Azure OpenAI 자격증명이 필요합니다")
        compose.onNodeWithText("지우기").performClick()
        waitFor(hasText("내 아침 루틴이 뭐야?"))
    }

    @Test
    fun setupShowsGrantsAndStartsDashboard() {
        open("준비 상태")
        compose.onNodeWithText("사용정보 접근").assertIsDisplayed()
        compose.onNodeWithText("시스템 설정 변경").assertIsDisplayed()
        compose.onAllNodesWithText("설정 열기").onFirst().performClick()
        // Robolectric records started activities instead of launching them, so the intent is read
        // from the shadow.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        open("대시보드")
        waitFor(isOn())
        compose.onNodeWithText("http://", substring = true).assertIsDisplayed()
    }
}
