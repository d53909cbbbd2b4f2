/*
 * Handles CONNECTIVITY_PROFILE actions by checking for a Bluetooth adapter and, when it is off,
 * opening the system Bluetooth settings screen instead of switching the radio itself. availability
 * and execute each look up the adapter on their own call, so both report a missing adapter the
 * same way.
 */
package com.weltaro.routine.execution

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

/**
 * 블루투스 등 연결 제어 — API 33+ 에서는 앱이 스위치를 직접 못 켠다.
 * 그래서 설정 화면을 여는 폴백으로 실행한다.
 * 이미 켜져 있으면 변경하지 않고 "유지"로 기록한다.
 */
class ConnectivityStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "CONNECTIVITY_PANEL"

    override fun supports(action: CandidateAction) = action.type == "CONNECTIVITY_PROFILE"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        // A null BluetoothManager and a null adapter both produce this one blocked reason.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return false to "블루투스 어댑터 없음"
        return true to ""
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): ExecutionStrategy.Outcome {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: return ExecutionStrategy.Outcome(false, "블루투스 어댑터 없음")
        // An adapter that is already on counts as success and opens nothing.
        if (adapter.isEnabled) {
            return ExecutionStrategy.Outcome(true, "블루투스가 이미 켜져 있음 — 연결 상태 유지")
        }
        // startActivity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as no activity handling the settings action,
        // becomes a failed Outcome carrying its message.
        return runCatching {
            context.startActivity(intent)
            ExecutionStrategy.Outcome(true, "블루투스 설정 화면을 열었습니다 (API 33+ 는 앱이 직접 켤 수 없음)")
        }.getOrElse { ExecutionStrategy.Outcome(false, "설정 화면 열기 실패: ${it.message}") }
    }
}
