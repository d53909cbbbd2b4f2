package com.weltaro.routine.execution

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import kotlinx.coroutines.delay

/**
 * 모든 액션을 지원하며, 실제 동작 없이 잠시 기다린 뒤 성공으로 시뮬레이션한다.
 */
class SimulatedGenericStrategy : ExecutionStrategy {
    /**
     * Accepts every action and always reports available with an empty reason.
     */
    override val name = "SIMULATED"
    override fun supports(action: CandidateAction) = true

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        return true to ""
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): ExecutionStrategy.Outcome {
        // Fixed 300 ms wait; a cancelled coroutine ends here without returning an Outcome.
        delay(300)
        return ExecutionStrategy.Outcome(true, "시뮬레이션: ${action.title}")
    }
}
