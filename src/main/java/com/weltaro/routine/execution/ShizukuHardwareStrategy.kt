package com.weltaro.routine.execution

import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.shizuku.ShizukuBridge

/**
 * Sets the screen brightness through Shizuku, using the action's
 * "brightness" param (clamped to 1..255, default 20).
 */
class ShizukuHardwareStrategy : ExecutionStrategy {
    override val name: String = "SHIZUKU_HARDWARE"
    override fun supports(action: CandidateAction) = action.type == "HARDWARE_PROFILE"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> =
        if (ShizukuBridge.status.value == ShizukuBridge.Status.READY) true to ""
        else false to ShizukuBridge.describe(ShizukuBridge.status.value)

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        // A missing or non-numeric value falls back to 20; "300" becomes 255 and "0" becomes 1.
        val brightness = action.params["brightness"]?.toIntOrNull()?.coerceIn(1, 255) ?: 20

        ShizukuBridge.exec("settings put system screen_brightness_mode 0")  // 0 = manual mode; required for a numeric value to take effect
        // Only this write decides the outcome; a failed mode switch is not reported.
        val set = ShizukuBridge.exec("settings put system screen_brightness $brightness")
        return if (set.ok) Outcome(true, "화면 밝기를 $brightness 으로 설정")
        else Outcome(false, "밝기 설정 실패: ${set.output}")
    }
}
