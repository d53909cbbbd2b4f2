/*
 * Stands in for a real window arrangement. It handles the same app-pair actions, is always
 * available, and after a short pause reports success with a message built from the action's
 * params.
 */
package com.weltaro.routine.execution

import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import kotlinx.coroutines.delay

/**
 * 실제 창 배치 능력 없이 동작하는 시뮬레이션 전략.
 */
class SimulatedAppPairStrategy : ExecutionStrategy {
    override val name: String = "SIMULATED"

    override fun supports(action: CandidateAction): Boolean =
        action.type == "AI_GENERATED_APP_PAIR"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> =
        true to ""

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        // 실제 실행처럼 잠시 대기한다.
        delay(400)
        // Missing labels become an empty string, while layout and ratio are inserted exactly as
        // read from params.
        val labels = action.params["labels"] ?: ""
        val layout = action.params["layout"]
        val ratio = action.params["ratio"]
        return Outcome(
            succeeded = true,
            detail = "시뮬레이션: $labels 을(를) $layout $ratio 로 배치",
        )
    }
}
