/*
 * Applies HARDWARE_PROFILE actions by writing screen brightness through Settings.System. The
 * WRITE_SETTINGS special permission is checked in availability and again at the start of execute.
 * The brightness mode is switched to manual before the level is written.
 */
package com.weltaro.routine.execution

import android.content.Context
import android.provider.Settings

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

/** 화면 밝기 등 시스템 설정 변경. WRITE_SETTINGS 특수 권한이 관건이라 미허용 시 실패로 기록만 한다. */
class HardwareStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "HARDWARE_SETTINGS"

    override fun supports(action: CandidateAction) = action.type == "HARDWARE_PROFILE"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> =
        if (Settings.System.canWrite(context)) true to "" else false to "WRITE_SETTINGS 권한 없음"

    override suspend fun execute(action: CandidateAction, device: DeviceContext): ExecutionStrategy.Outcome {
        if (!Settings.System.canWrite(context)) {
            return ExecutionStrategy.Outcome(false, "WRITE_SETTINGS 권한 없음")
        }
        // A missing or non-numeric brightness parameter gives 20. Numeric values are clamped to
        // 1..255, so "0" becomes 1 and "400" becomes 255.
        val target = action.params["brightness"]?.toIntOrNull()?.coerceIn(1, 255) ?: 20
        // If the mode write succeeds but the level write throws, the mode stays manual and the
        // Outcome reports failure.
        return runCatching {
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, target)
            ExecutionStrategy.Outcome(true, "화면 밝기를 $target 으로 설정")
        }.getOrElse { ExecutionStrategy.Outcome(false, "밝기 설정 실패: ${it.message}") }
    }
}
