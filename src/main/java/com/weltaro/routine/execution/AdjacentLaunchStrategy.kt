/*
 * Launches the two apps of an app-pair action one after another and asks for the second to open
 * beside the first. It reports success only when a later accessibility window check finds a split
 * layout.
 */
package com.weltaro.routine.execution

import android.content.Context
import android.content.Intent
import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import kotlinx.coroutines.delay

/**
 * 두 앱을 차례로 실행하되 두 번째 앱은 인접(분할) 실행 플래그로 띄운다.
 */
class AdjacentLaunchStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "ADJACENT_LAUNCH"

    override fun supports(action: CandidateAction) = action.type == "AI_GENERATED_APP_PAIR"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        if (!device.supportsMultiWindow) return false to "멀티윈도우 미지원"
        // Execute destructures only the first two entries of the list, so this check guarantees
        // both exist; any further apps are ignored.
        if (action.appList().size < 2) return false to "앱 2개 필요"
        return true to ""
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        val (first, second) = action.appList()
        if (!launch(context, first)) return Outcome(false, "$first 실행 실패")
        // Waits 900 ms after the first launch before requesting the adjacent one.
        delay(900)
        // 두 번째 앱은 별도 태스크로, 첫 번째 앱 옆에 배치되도록 요청한다.
        val ok = launch(
            context, second,
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
        )
        if (!ok) return Outcome(false, "$second 실행 실패")
        delay(1200)
        // Both launches returning true is not enough: the outcome follows the window layout seen
        // 1200 ms after the second launch.
        val state = splitScreenState()
        // 분할 상태가 확인되지 않으면 실패로 보고한다.
        return Outcome(state.split, if (state.split) state.detail
            else "분할 모드가 아니어서 LAUNCH_ADJACENT 가 무시됨 — ${state.detail}")
    }
}
