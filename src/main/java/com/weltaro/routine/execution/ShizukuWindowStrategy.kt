/*
 * Arranges the first two apps of an app-pair action through shell commands run by ShizukuBridge,
 * once availability confirms a ready bridge and at least two apps. execute enables the freeform
 * and resizable-activity settings, launches both packages in one windowing mode, and tries the
 * next mode only when fewer than two tasks end up visible and non-fullscreen. On success, tile
 * stacks the two tasks top and bottom.
 */
package com.weltaro.routine.execution

import android.util.DisplayMetrics
import com.weltaro.routine.execution.ExecutionStrategy.Outcome
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.shizuku.ShizukuBridge
import kotlinx.coroutines.delay

/**
 * 진짜 창 배치 전략.
 *
 * 동작 순서
 *  1) `settings put global enable_freeform_support 1`, `force_resizable_activities 1` 로 멀티윈도우 활성화.
 *  2) 후보의 두 앱을 freeform(5) → 배치되지 않으면 multi-window(6) 으로 시도.
 *     각 실행은 monkey/am start 를 시도한 뒤 태스크 상태로 검증한다.
 *  3) 배치된 task 두 개를 상/하 2분할 영역으로 정렬한다.
 */
class ShizukuWindowStrategy : ExecutionStrategy {
    override val name: String = "SHIZUKU_WINDOW"

    override fun supports(action: CandidateAction): Boolean =
        action.type == "AI_GENERATED_APP_PAIR"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> {
        // Any bridge state other than READY blocks the strategy, and the bridge's own description
        // becomes the reason.
        if (ShizukuBridge.status.value != ShizukuBridge.Status.READY)
            return false to ShizukuBridge.describe(ShizukuBridge.status.value)
        if (action.appList().size < 2) return false to "앱 2개 필요"
        return true to ""
    }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): Outcome {
        val apps = action.appList()
        ShizukuBridge.exec("settings put global enable_freeform_support 1")
        ShizukuBridge.exec("settings put global force_resizable_activities 1")

        // Freeform is tried first. Multi-window is tried only if freeform leaves fewer than two
        // visible, non-fullscreen tasks.
        val modes = listOf(WINDOWING_MODE_FREEFORM, WINDOWING_MODE_MULTI_WINDOW)
        for (mode in modes) {
            val attempted = modeName(mode)
            apps.take(2).forEach { pkg ->
                val quotedPkg = shellQuote(pkg)
                // monkey brings up the launcher activity and discards its output; am start then
                // relaunches, in the requested windowing mode, the activity that resolve-activity
                // prints on its last line.
                ShizukuBridge.exec(
                    "monkey --pct-syskeys 0 -p $quotedPkg -c android.intent.category.LAUNCHER 1 >/dev/null 2>&1; " +
                        "am start --windowingMode $mode \"$(cmd package resolve-activity --brief $quotedPkg | tail -n 1)\"",
                )
                delay(1200)
            }
            delay(800)
            val tasks = taskStates(apps.take(2))
            val bothAlive = tasks.filter { it.visible && it.mode != "fullscreen" }
            if (bothAlive.size >= 2) {
                val tiled = tile(bothAlive, device)
                val tileDetail = if (tiled) "$attempted 배치 후 상하 분할 정렬" else "$attempted 배치"
                return Outcome(true, "$tileDetail: " + bothAlive.joinToString(", ") { "${it.packageName}=${it.mode}" })
            }
        }
        // Reached only when both modes failed. States are read again so the failure detail reports
        // what the device ended up with, or a fixed message if none could be read.
        val finalStates = taskStates(apps.take(2))
        val observed = finalStates
            .joinToString(", ") { "${it.packageName}: ${it.mode}, visible=${it.visible}" }
            .ifBlank { "태스크 정보를 읽지 못함" }
        return Outcome(false, "시도한 모드 ${modes.joinToString("/") { modeName(it) }} — 현재 상태 $observed")
    }

    private suspend fun tile(tasks: List<TaskState>, device: DeviceContext): Boolean {
        // Only tasks with a positive id are passed to am task resize. If fewer than two such tasks
        // remain, no resize runs and false is returned.
        val candidates = tasks.filter { it.taskId > 0 }.take(2)
        if (candidates.size < 2) return false
        val densityRaw = ShizukuBridge.exec("wm density").stdout
        // The first run of digits in the wm density output is used; if there is none, 450 is
        // assumed.
        val density = Regex("""(\d+)""").find(densityRaw)?.groupValues?.get(1)?.toIntOrNull() ?: 450
        // Example: 400x800 dp at density 450 gives 400*450/160 = 1125 by 800*450/160 = 2250 px,
        // with a gap of 22. The top half ends at (2250-22)/2 = 1114 and the lower half starts at
        // 1136.
        val widthPx = device.screenWidthDp * density / DisplayMetrics.DENSITY_DEFAULT
        val heightPx = device.screenHeightDp * density / DisplayMetrics.DENSITY_DEFAULT
        val gap = density / 20
        val topHeight = (heightPx - gap) / 2
        val upper = ShizukuBridge.exec("am task resize ${candidates[0].taskId} 0 0 $widthPx $topHeight")
        val lower = ShizukuBridge.exec("am task resize ${candidates[1].taskId} 0 ${topHeight + gap} $widthPx $heightPx")
        return upper.ok && lower.ok
    }

    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    private fun modeName(mode: Int): String = when (mode) {
        WINDOWING_MODE_FREEFORM -> "freeform"
        WINDOWING_MODE_MULTI_WINDOW -> "multi-window"
        WINDOWING_MODE_FULLSCREEN -> "fullscreen"
        else -> "mode$mode"
    }

    private companion object {
        const val WINDOWING_MODE_FULLSCREEN = 1
        const val WINDOWING_MODE_FREEFORM = 5
        const val WINDOWING_MODE_MULTI_WINDOW = 6
    }
}
