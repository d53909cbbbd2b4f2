/*
 * Starts apps by package and judges split-screen state from the accessibility service's
 * application windows. AdjacentLaunchStrategy calls launch for each app, then splitScreenState
 * after a delay.
 */
package com.weltaro.routine.execution

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityWindowInfo
import com.weltaro.routine.collector.RoutineAccessibilityService

/**
 * Returns false when the package has no launch intent or when startActivity throws. NEW_TASK is
 * always added because the context need not be an Activity.
 */
internal fun launch(context: Context, pkg: String, extraFlags: Int = 0): Boolean {
    val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or extraFlags)
    return runCatching { context.startActivity(intent); true }.getOrDefault(false)
}

/** 접근성 윈도우 목록에서 서로 겹치지 않는 앱 윈도우 쌍이 있는지로 분할 여부를 판단한다. */
fun splitScreenState(): SplitState {
    // A count of -1 marks a result where the windows could not be read at all.
    val service = RoutineAccessibilityService.instance
        ?: return SplitState(-1, false, "접근성 서비스 비활성 — 분할 여부를 확인할 수 없음")
    val rects = runCatching {
        service.windows
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .map { win -> Rect().also { win.getBoundsInScreen(it) } }
            .filter { !it.isEmpty }
    }.getOrElse { return SplitState(-1, false, "윈도우 목록 조회 실패: ${it.message}") }

    // 서로 겹치지 않는 앱 윈도우가 2개 이상 visible = 분할 배치됨
    for (i in rects.indices) for (j in i + 1 until rects.size) {
        // Rect.intersects ignores shared edges, so top and bottom halves (0,0,1080,1200) and
        // (0,1200,1080,2400) count as non-overlapping and mark a split.
        if (Rect.intersects(rects[i], rects[j])) continue
        return SplitState(rects.size, true,
            "겹치지 않는 앱 윈도우 2개 ${rects[i].toShortString()} / ${rects[j].toShortString()}")
    }
    // With zero or one window the loop never runs, so those cases also end here as not split.
    return SplitState(rects.size, false, "앱 윈도우 ${rects.size}개가 모두 겹침 — 전체화면 상태")
}
