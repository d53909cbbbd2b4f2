package com.weltaro.routine.reasoning

/**
 * Target experience names a routine can be optimised for.
 */
object Experience {
    const val SIMULTANEOUS = "Simultaneous Information View"
    const val LOW_STIMULUS = "Low-stimulus Playback"
    const val HANDS_FREE = "Hands-free Transition"
    const val REDUCED_SWITCHING = "Reduced Switching Cost"

    val all = listOf(SIMULTANEOUS, LOW_STIMULUS, HANDS_FREE, REDUCED_SWITCHING)

    /** Which proposal kind best realises a given experience. */
    fun primaryActionType(experience: String): String =
        when (experience) {
            // REDUCED_SWITCHING has no case of its own, so it and any unrecognised name fall to
            // APP_PAIR, like the else branch of actionsFor.
            LOW_STIMULUS -> ActionType.HARDWARE
            HANDS_FREE -> ActionType.CONNECTIVITY
            SIMULTANEOUS -> ActionType.APP_PAIR
            else -> ActionType.APP_PAIR
        }
}
