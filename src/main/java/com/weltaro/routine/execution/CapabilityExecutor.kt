/*
 * Runs a chosen action through an ordered list of execution strategies until one succeeds, and
 * records every strategy it tries or skips. Strategies that do not support the action are dropped
 * first. Each remaining one is checked for availability on the device, run if available, and its
 * result posted to PipelineBus. The attempts and the winning strategy's name are returned as an
 * ExecutionResult tied to the plan id.
 */
package com.weltaro.routine.execution

import android.content.Context
import com.weltaro.routine.model.ActionPlan
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.model.StrategyAttempt
import com.weltaro.routine.pipeline.PipelineBus
import kotlinx.coroutines.CancellationException

/**
 * 기기 능력 기반 실행기. 추천 액션을 지원하는 전략을 아래 순서대로 시도하고
 * 첫 성공에서 멈춘다. 사용할 수 없는 전략은 건너뛴 것으로 기록한다.
 */
class CapabilityExecutor(context: Context) {

    /**
     * Order is priority: execute stops at the first success, so reordering changes which strategy
     * wins when several support the same action.
     */
    private val strategies: List<ExecutionStrategy> = buildList {
        add(ShizukuWindowStrategy())
        add(AdjacentLaunchStrategy(context))
        add(AccessibilityRecentsStrategy(context))
        add(SimulatedAppPairStrategy())
        add(LaunchSequenceStrategy(context))
        add(NotifyStrategy(context))
        add(ShizukuConnectivityStrategy())
        add(ConnectivityStrategy(context))
        add(ShizukuHardwareStrategy())
        add(HardwareStrategy(context))
        add(SimulatedGenericStrategy())
    }

    suspend fun execute(plan: ActionPlan, device: DeviceContext): ExecutionResult {
        val action = plan.chosen.action
        // An action that no strategy supports gives an empty chain, no attempts and a null
        // succeededWith.
        val chain = strategies.filter { it.supports(action) }
        val attempts = mutableListOf<StrategyAttempt>()
        var succeededWith: String? = null

        PipelineBus.emit(
            PipelineBus.Stage.EXECUTE, PipelineBus.Status.START,
            "실행 시작: ${action.title}",
            "전략 체인: ${chain.joinToString(" → ") { it.name }}",
        )

        for (strategy in chain) {
            val (available, reason) = strategy.availability(action, device)
            if (!available) {
                // Skipped strategies are recorded with both flags false and the availability
                // reason as detail, so they stay distinct from strategies that ran and failed.
                attempts += StrategyAttempt(strategy.name, false, false, reason)
                PipelineBus.emit(PipelineBus.Stage.EXECUTE, PipelineBus.Status.WARN,
                    "${strategy.name} 건너뜀", reason)
                continue
            }
            // A throwing strategy becomes a failed outcome, so the next one is still tried;
            // cancellation is rethrown and ends the chain.
            val outcome = runCatching { strategy.execute(action, device) }
                .getOrElse { if (it is CancellationException) throw it; ExecutionStrategy.Outcome(false, "예외: ${it.message}") }
            attempts += StrategyAttempt(strategy.name, true, outcome.succeeded, outcome.detail)
            PipelineBus.emit(PipelineBus.Stage.EXECUTE,
                if (outcome.succeeded) PipelineBus.Status.OK else PipelineBus.Status.FAIL,
                "${strategy.name} ${if (outcome.succeeded) "성공" else "실패"}", outcome.detail)
            if (outcome.succeeded) { succeededWith = strategy.name; break }
        }

        // simulated is true only when the winning strategy's name equals "SIMULATED" exactly.
        return ExecutionResult(
            planId = plan.id,
            attempts = attempts,
            succeededWith = succeededWith,               // null = 전체 실패
            simulated = succeededWith == "SIMULATED",
        )
    }
}
