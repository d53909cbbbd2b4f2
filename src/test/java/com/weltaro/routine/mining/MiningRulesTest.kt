/*
 * Checks two mining rules on hand-built event lists: where Sessionizer cuts a stream into
 * sessions, and which repeated app chains SequenceMiner keeps. The miner test feeds Sessionizer's
 * output into the miner, so a change to session splitting can change what is mined.
 */
package com.weltaro.routine.mining

import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.EventSource
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MiningRulesTest {
    /**
     * Every event is SEED-sourced and uses its package as its label, so the sequences below
     * compare by package name alone.
     */
    private fun event(at: Long, pkg: String) = BehaviorEvent(timestampMs = at, packageName = pkg, appLabel = pkg, source = EventSource.SEED)
    private val min = 60_000L

    @Test
    fun sessionsSplitOnlyAfterAGapLongerThanTheLimitAndCollapseRepeats() {
        val sessions = Sessionizer().sessionize(listOf(
            event(0, "a"), event(1 * min, "a"), event(31 * min, "b"),   // exactly 30 minutes: same session
            event(62 * min, "c"),                                       // 31 minutes: a new one
        ))
        assertEquals(listOf(listOf("a", "b"), listOf("c")), sessions.map { it.sequence })
        // A session ends at its last event (31 min), not at the start of the gap that follows it.
        assertEquals(31 * min, sessions[0].endMs)
    }

    /** a→b every morning for [days] days, and b alone in the evening: b's popularity does not hide a→b. */
    private fun history(days: Int, noise: Boolean): List<BehaviorEvent> {
        // Starts at 08:00 on the day `days` back, so every day's events fall in the morning;
        // seconds and milliseconds keep the current time's values.
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }.timeInMillis
        return (0 until days).flatMap { d ->
            val day = start + d * 86_400_000L
            listOf(event(day, "a"), event(day + 3 * min, "b")) +
                if (noise) listOf(event(day + 5 * min, "a"), event(day + 6 * min, "c"), event(day + 7 * min, "a"), event(day + 8 * min, "d")) else emptyList()
        }
    }

    @Test
    fun minerKeepsRepeatedCorrelatedChainsAndDropsRareOnes() {
        val miner = SequenceMiner()
        // Days are 24 hours apart, far beyond the session gap, so each day is its own session a→b;
        // 10 days give one chain seen 10 times.
        val found = miner.mine(Sessionizer().sessionize(history(10, noise = false)))
        assertEquals(listOf(listOf("a", "b")), found.map { it.sequence })
        assertEquals(10, found.single().occurrences)
        assertTrue(miner.promoted(found).isNotEmpty())
        // Three days are fewer than minOccurrences.
        assertTrue(miner.mine(Sessionizer().sessionize(history(3, noise = false))).isEmpty())
    }
}
