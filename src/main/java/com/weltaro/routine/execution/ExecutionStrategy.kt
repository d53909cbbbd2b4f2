package com.weltaro.routine.execution

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

interface ExecutionStrategy {
    /** 같은 ACTION이더라도 폰/OS 상태에 따라 무엇으로 실행할지 고른다. */
    val name: String

    /**
     * A strategy is chosen by CandidateAction.type alone; params are read later, in availability
     * or execute.
     */
    fun supports(action: CandidateAction): Boolean

    /** 실행 가능 여부 + 막힌 이유(없으면 빈 문자열). */
    fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String>

    /** 실제 실행. 실패는 [Outcome]에 담아 돌려준다. */
    suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome

    data class Outcome(val succeeded: Boolean, val detail: String)
}
