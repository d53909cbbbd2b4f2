package com.weltaro.routine.execution

import android.accessibilityservice.AccessibilityService
import android.content.Context
import com.weltaro.routine.collector.RoutineAccessibilityService
import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import kotlinx.coroutines.delay

/**
 * 접근성 서비스로 분할 화면을 연다: 첫 앱 실행 → 분할 화면 전역 동작 → 두 번째 앱 실행.
 */
class AccessibilityRecentsStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "ACCESSIBILITY_SPLIT"

    override fun supports(action: CandidateAction) = action.type == "AI_GENERATED_APP_PAIR"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        if (RoutineAccessibilityService.instance == null) return false to "접근성 서비스 꺼짐"
        if (action.appList().size < 2) return false to "앱 2개 필요"
        return true to ""
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        val service = RoutineAccessibilityService.instance ?: return Outcome(false, "접근성 서비스 꺼짐")
        val (first, second) = action.appList()
        if (!launch(context, first)) return Outcome(false, "$first 실행 실패")
        delay(900)
        if (!service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN))
            return Outcome(false, "분할 화면 전환 요청 실패")
        delay(900)
        if (!launch(context, second)) return Outcome(false, "$second 실행 실패")
        delay(1200)
        val state = splitScreenState()
        return Outcome(state.split, if (state.split) state.detail
            else "분할 화면이 확인되지 않음 — ${state.detail}")
    }
}
