/*
 * Builds five home navigation rows separated by dividers, each opening a Screen through
 * onNavigate. Subtitles and accent colors come from the engine state, the server's running flag,
 * the granted permission count and the Shizuku status. Click lambdas are remembered keyed on
 * onNavigate, so they persist until the callback changes.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.weltaro.routine.RoutineEngine
import com.weltaro.routine.server.DashboardServer
import com.weltaro.routine.shizuku.ShizukuBridge

/** 내 루틴 · 사용 내역 · 활동 로그 · 웹 대시보드 · 준비 상태 — 각 onNavigate 로 해당 화면. */
@Composable
fun ColumnScope.HomeNavigationRows(
    onNavigate: (Screen) -> Unit,
    state: RoutineEngine.State,
    server: DashboardServer,
    granted: Int,
    shizukuStatus: State<ShizukuBridge.Status>,
) {
    val onLibrary = remember(onNavigate) { { onNavigate(Screen.Library) } }
    NavRow("내 루틴", "저장·활성화", onClick = onLibrary)
    RowDivider()
    // The count is formatted with locale digit grouping, e.g. 12345 gives "12,345건" where the
    // separator is a comma; zero shows "비어 있음".
    val usageSubtitle =
        if (state.eventCount > 0) String.format("%,d건", state.eventCount) else "비어 있음"
    val onUsage = remember(onNavigate) { { onNavigate(Screen.Usage) } }
    NavRow("사용 내역", usageSubtitle, onClick = onUsage)
    RowDivider()
    val onActivity = remember(onNavigate) { { onNavigate(Screen.Activity) } }
    NavRow("활동 로그", "파이프라인 기록", onClick = onActivity)
    RowDivider()
    val webStatus = if (server.running) "켜짐" else "꺼짐"
    val webAccent = if (server.running) OneUi.observed else OneUi.critical
    val onSetup = remember(onNavigate) { { onNavigate(Screen.Setup) } }
    NavRow("웹 대시보드", webStatus, accent = webAccent, onClick = onSetup)
    RowDivider()
    // E.g. granted 3 with Shizuku READY gives "권한 3/4 · 도우미"; the accent turns good only at
    // exactly 4.
    val permissionSubtitle =
        "권한 $granted/4" + if (shizukuStatus.value == ShizukuBridge.Status.READY) " · 도우미" else ""
    val permissionAccent =
        if (granted == 4) OneUi.good else OneUi.warning
    // This row shares onSetup with the dashboard row, so both open the Setup screen.
    NavRow("준비 상태", permissionSubtitle, accent = permissionAccent, onClick = onSetup)
}
