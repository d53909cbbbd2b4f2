/*
 * Splits the day into seven labelled half-open minute ranges and maps any minute of day to the
 * range containing it.
 */
package com.weltaro.routine.mining

import kotlinx.serialization.Serializable

@Serializable
enum class TimeContext(val label: String, val startMinute: Int, val endMinute: Int) {
    DAWN("새벽", 0, 300),
    MORNING("아침", 300, 540),
    FORENOON("오전", 540, 720),
    LUNCH("점심", 720, 840),
    AFTERNOON("오후", 840, 1080),
    EVENING("저녁", 1080, 1260),
    NIGHT("밤", 1260, 1440);

    companion object {
        fun of(minuteOfDay: Int): TimeContext {
            // Clamping sends out-of-range input to the ends, so 1500 becomes 1439 and lands in
            // NIGHT.
            val m = minuteOfDay.coerceIn(0, 1439)
            // The ranges cover 0 until 1440 without gaps, so after clamping the NIGHT fallback is
            // never reached.
            return entries.firstOrNull { m in it.startMinute until it.endMinute } ?: NIGHT
        }
    }
}
