package com.weltaro.routine.execution

/**
 * Module-internal; equality compares all four fields, including mode.
 */
internal data class TaskState(
    val packageName: String, val taskId: Int, val visible: Boolean, val mode: String)
