package com.weltaro.routine.reasoning

/**
 * Stable identifiers for the kinds of candidate actions a reasoner can recommend.
 */
object ActionType {
    /** Replays the observed app sequence. */
    const val LAUNCH_SEQUENCE = "LAUNCH_SEQUENCE"

    /** A two-app pairing target (split-screen layout). */
    const val APP_PAIR = "AI_GENERATED_APP_PAIR"

    /** Display / sound profile (calm low-stimulus playback). */
    const val HARDWARE = "HARDWARE_PROFILE"

    /** Connectivity profile (e.g. Bluetooth for navigation + voice). */
    const val CONNECTIVITY = "CONNECTIVITY_PROFILE"

    /** Suggestion-only notification. */
    const val NOTIFY = "NOTIFY_SUGGESTION"
}
