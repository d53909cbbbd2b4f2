package com.weltaro.routine.execution

/**
 * Immutable snapshot; data-class equality also compares the detail text.
 */
data class SplitState(val appWindows: Int, val split: Boolean, val detail: String)
