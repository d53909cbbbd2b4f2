package com.weltaro.routine.execution

import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.shizuku.ShizukuBridge

/** Comma-separated "apps" param as a list of trimmed, non-empty package names. */
internal fun CandidateAction.appList(): List<String> =
    (params["apps"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }

/** Finds each package's task in the activity dump, preferring a visible one. */
internal suspend fun taskStates(packages: List<String>): List<TaskState> {
    // A failed dump yields an empty list, the same result as finding no tasks.
    val dump = ShizukuBridge.exec("dumpsys activity activities | grep 'Task{'")
    if (!dump.ok) return emptyList()
    // Packages with no matching task line are dropped, so the result can be shorter than the
    // input.
    return packages.mapNotNull { pkg ->
        val line = dump.stdout.lineSequence()
            .filter { it.contains(":$pkg ") }
            .toList()
            .let { lines -> lines.firstOrNull { it.contains("visible=true") } ?: lines.firstOrNull() }
            ?: return@mapNotNull null
        // A line without "#digits" gives taskId -1, and one without "mode=" gives "unknown".
        TaskState(
            packageName = pkg,
            taskId = Regex("#(\\d+)").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: -1,
            visible = line.contains("visible=true"),
            mode = Regex("mode=(\\S+)").find(line)?.groupValues?.get(1) ?: "unknown",
        )
    }
}
