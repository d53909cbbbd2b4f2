/*
 * Enables Bluetooth and/or WiFi for CONNECTIVITY_PROFILE actions by running shell commands through
 * ShizukuBridge, and is available only while the bridge status is READY.
 */
package com.weltaro.routine.execution

import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.shizuku.ShizukuBridge

/**
 * Turns Bluetooth and/or WiFi back on through Shizuku, as requested by the
 * action's "bluetooth" and "wifi" params.
 */
class ShizukuConnectivityStrategy : ExecutionStrategy {
    override val name: String = "SHIZUKU_CONNECTIVITY"
    override fun supports(action: CandidateAction) = action.type == "CONNECTIVITY_PROFILE"

    /**
     * When not ready, the reason comes from the bridge's description of its current status.
     */
    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> =
        if (ShizukuBridge.status.value == ShizukuBridge.Status.READY) true to ""
        else false to ShizukuBridge.describe(ShizukuBridge.status.value)

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        val done = mutableListOf<String>()

        // Only the exact value "ENABLE" runs a command; a missing key or any other value skips it.
        if (action.params["bluetooth"] == "ENABLE") {
            val r = ShizukuBridge.exec("svc bluetooth enable")
            // A Bluetooth failure returns at once, so WiFi is never attempted.
            if (!r.ok) return Outcome(false, "블루투스 켜기 실패: ${r.output}")
            done += "블루투스 ON"
        }
        if (action.params["wifi"] == "ENABLE") {
            val r = ShizukuBridge.exec("svc wifi enable")
            if (!r.ok) return Outcome(false, "WiFi 켜기 실패: ${r.output}")
            done += "WiFi ON"
        }

        // If neither param was "ENABLE", nothing ran, and that counts as failure.
        if (done.isEmpty()) return Outcome(false, "요청된 연결 동작이 없음")
        // Both succeeding yields "블루투스 ON · WiFi ON".
        return Outcome(true, done.joinToString(" · "))
    }
}
