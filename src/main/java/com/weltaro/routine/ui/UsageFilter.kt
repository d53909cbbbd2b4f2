/*
 * Three filter choices, each carrying the Korean label shown for it.
 */
package com.weltaro.routine.ui

enum class UsageFilter(val label: String) { ALL("전체"), REAL("실제 사용"), SEED("예시") }
