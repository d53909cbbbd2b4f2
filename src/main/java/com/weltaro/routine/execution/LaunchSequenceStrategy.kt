/*
 * Launches each package from the action's app list in order through its launcher intent, pausing
 * between launches. availability refuses an empty list or any package without a launch intent.
 * execute skips such packages and succeeds if at least one app started.
 */
package com.weltaro.routine.execution

import android.content.Context
import android.content.Intent

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

import kotlinx.coroutines.delay

/** 묶음 런칭 — "apps" 파라미터에 쉼표로 지정된 앱들을 순서대로 실행한다. */
class LaunchSequenceStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "LAUNCH_SEQUENCE"

    override fun supports(action: CandidateAction) = action.type == "LAUNCH_SEQUENCE"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        val apps = action.appList()
        val missing = apps.filter { context.packageManager.getLaunchIntentForPackage(it) == null }
        return when {
            apps.isEmpty() -> false to "실행할 앱이 지정되지 않음"
            missing.isNotEmpty() -> false to "미설치: ${missing.joinToString()}"
            else -> true to ""
        }
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): ExecutionStrategy.Outcome {
        val apps = action.appList()
        val launched = mutableListOf<String>()
        for (pkg in apps) {
            // A package without a launch intent is skipped with no pause.
            val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: continue
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A package is recorded only if startActivity did not throw. The pause follows either
            // way.
            if (runCatching { context.startActivity(intent) }.isSuccess) launched += pkg
            // The pause also follows the last app, so three launchable apps take about 4.5 seconds
            // before execute returns.
            delay(1500) // 다음 앱 실행 전 대기
        }
        // The detail lists the launched packages joined by arrows, for example "a → b".
        return if (launched.isEmpty()) ExecutionStrategy.Outcome(false, "실행된 앱 없음")
        else ExecutionStrategy.Outcome(true, "실행 순서: ${launched.joinToString(" → ")}")
    }
}
