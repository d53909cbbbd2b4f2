package com.weltaro.routine.mining

import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.Session

class Sessionizer(private val config: MiningConfig = MiningConfig()) {

    fun sessionize(events: List<BehaviorEvent>): List<Session> {
        if (events.isEmpty()) return emptyList()
        // Gap checks rely on time order; sortedBy is stable, so events with equal timestamps keep
        // their input order.
        val sorted = events.sortedBy { it.timestampMs }
        val result = mutableListOf<Session>()
        val current = mutableListOf<BehaviorEvent>()

        for (event in sorted) {
            // A gap longer than the configured threshold starts a new session.
            if (current.isNotEmpty() && event.timestampMs - current.last().timestampMs > config.sessionGapMs) {
                // A gap exactly equal to sessionGapMs keeps the event in the current session.
                flush(current, result)
                current.clear()
            }
            current.add(event)
        }
        // Emits the final open session, which never needs a gap to close it.
        flush(current, result)
        return result
    }

    private fun flush(current: List<BehaviorEvent>, result: MutableList<Session>) {
        if (current.isEmpty()) return
        // Collapse consecutive events from the same package into one step.
        val dedupedSequence = current.fold(mutableListOf<BehaviorEvent>()) { acc, event ->
            if (acc.lastOrNull()?.packageName != event.packageName) acc.add(event)
            acc
        }
        // endMs comes from the last raw event, so it can be later than the last entry in
        // timestamps.
        result.add(
            Session(
                id = "s${current.first().timestampMs}",
                startMs = current.first().timestampMs,
                endMs = current.last().timestampMs,
                sequence = dedupedSequence.map { it.packageName },
                labels = dedupedSequence.map { it.appLabel },
                timestamps = dedupedSequence.map { it.timestampMs },
                semantics = dedupedSequence.flatMap { it.screenSemantics }.distinct(),
            )
        )
    }
}
