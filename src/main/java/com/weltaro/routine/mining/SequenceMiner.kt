package com.weltaro.routine.mining

import com.weltaro.routine.collector.AppCategory
import com.weltaro.routine.model.PatternCandidate
import com.weltaro.routine.model.PatternMetrics
import com.weltaro.routine.model.Session
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The hybrid routine miner. It turns weighted session sequences into scored
 * candidates and keeps only the ones worth promoting to a routine stream.
 *
 * ## Scoring, in plain language
 *
 * **Confidence (forward, P(B|A)).** The weighted fraction of transitions out of
 * `A` that continue to `B`. High means *predictability*.
 *
 * **Lift (interestingness, P(B|A) / P(B)).** Lift measures the strength of
 * association of B given A, normalizing the global popularity of B. When lift ≈ 1 it means that B is almost independent of A (framework noise, system jumps), where lift > 1 means that A and B are truly correlated beyond chance.
 *
 * **Routine score.** A weighted sum of “day coverage”,
 * “time focus”, “mean confidence” and “saturated lift”.
 *
 * ## Production pipeline
 *
 * For each sequence length `n`, for each session:
 * 1. intern sequences and compute each routine's metrics;
 * 2. filter out by `minOccurrences` and `minLift`;
 * 3. sort by final `routineScore`;
 *
 * Then a post-filter prunes subsumed duplicates (a contiguous subsequence of a
 * kept routine sharing its time-context) so the stream shows the routine, not
 * fragments of it. [promoted] applies the score threshold.
 */
class SequenceMiner(
    private val config: MiningConfig = MiningConfig(),
    private val categoryOf: (String) -> AppCategory = { AppCategory.UNKNOWN }
) {

    /**
     * # mine:
     * Get the candidate routines from the input session data using the current configuration
     * of the miner. Candidates must pass `minOccurrences` and `minLift`; they are returned
     * sorted by routine score with subsumed fragments removed.
     *
     * @param sessions Currently collected logs
     * @param nowMs Now timestamp. Used for anchoring weights
     * @return All candidates of interest with all their scores
     */

    fun mine(sessions: List<Session>, nowMs: Long = System.currentTimeMillis()): List<PatternCandidate> {
        // With no sessions there is no weight total or table to build, so this returns early
        // instead of scoring an empty graph.
        if (sessions.isEmpty()) return emptyList()

        // If two sessions share an id, the later one's weight replaces the earlier one's.
        val sessionWeight = sessions.associate { it.id to recencyWeight(it.startMs, nowMs) }
        // Very old sessions can decay to a weight of 0.0, so the floor keeps the support division
        // finite.
        val totalSessionWeight = sessionWeight.values.sum().coerceAtLeast(1e-9)

        // Global graph building
        val transitions = buildTransitionTable(sessions, sessionWeight)
        val marginal = buildMarginalTable(sessions, sessionWeight)
        val daysAppUsed = buildAppDayIndex(sessions)

        // Objects to be filled in during the search
        val occurrences = mutableMapOf<Key, MutableList<Occurrence>>()
        val containingSessions = mutableMapOf<Key, MutableSet<String>>()
        val labelsOf = mutableMapOf<Key, List<String>>()
        val semanticsOf = mutableMapOf<Key, MutableSet<String>>()

        // Given n as the sequence length, sweep the session windows. This is a sliding window
        for (sess in sessions) {
            val weight = sessionWeight.getValue(sess.id)

            // Both bounds are inclusive. Each window is also registered under every length in
            // range, which lets the subsumption pass choose between fragments and longer chains.
            for (n in config.minSequenceLength..config.maxSequenceLength) {
                if (sess.sequence.size < n) continue

                // The last start is size - n, so a session of 5 apps and n = 3 yields windows at
                // 0, 1 and 2. toList copies the view so the key does not depend on the session's
                // backing list.
                for (start in 0..(sess.sequence.size - n)) {
                    val seq = sess.sequence.subList(start, start + n).toList()
                    // This assumes timestamps is index-aligned with sequence. The window's time
                    // context comes from its first app only.
                    val startMs = sess.timestamps[start]

                    val ctx = TimeContext.of(minuteOfDay(startMs))

                    val key = Key(seq, ctx)

                    // Register the occurrence and the session containing it
                    occurrences.getOrPut(key) { mutableListOf() }
                        .add(Occurrence(startMs, weight, dayKey(startMs)))
                    containingSessions.getOrPut(key) { mutableSetOf() }.add(sess.id)
                    // Labels come from the first session that produced this key. Later occurrences
                    // do not overwrite them.
                    labelsOf.putIfAbsent(key, sess.labels.subList(start, start + n).toList())

                    // Check if the session has some semantic data
                    if (sess.semantics.isNotEmpty()) {
                        // Semantics belong to the whole session, not the window, so every window
                        // of a session gets the same phrases.
                        semanticsOf.getOrPut(key) { mutableSetOf() }.addAll(sess.semantics)
                    }
                }
            }
        }


        // Compute metrics for each candidate with occurrence and lift filtering
        val scored = mutableListOf<PatternCandidate>()
        for ((key, occ) in occurrences) {
            // This threshold counts raw occurrences, not recency-weighted ones.
            if (occ.size < config.minOccurrences) continue

            // Lift is checked before the other metrics so rejected keys skip the remaining work.
            val lift = sequenceLift(key.sequence, transitions, marginal)
            if (lift < config.minLift) continue

            // A session counts once toward support however many times the window occurs in it.
            val support = containingSessions.getValue(key)
                .sumOf { sessionWeight.getValue(it) } / totalSessionWeight

            val confidence = sequenceConfidence(key.sequence, transitions)

            val focus = circularConcentration(occ.map { minuteOfDay(it.startMs) })

            val distinctDays = occ.map { it.dayKey }.distinct().size
            val anchorApp = key.sequence.first()
            // For example, 4 routine days against 8 days on which the first app was opened gives
            // 0.5. The anchor's own day set is the fallback if the app is missing from the index.
            val anchorDays = daysAppUsed[anchorApp]?.size ?: distinctDays
            val dayCoverage = (distinctDays.toDouble() / anchorDays.coerceAtLeast(1)).coerceIn(0.0, 1.0)

            val score = (config.weightDayCoverage * dayCoverage) +
                    (config.weightTemporalFocus * focus) +
                    (config.weightConfidence * confidence) +
                    (config.weightLift * liftScore(lift))

            scored += PatternCandidate(
                sequence = key.sequence,
                labels = labelsOf[key] ?: key.sequence,
                categories = key.sequence.map(categoryOf),
                timeContext = key.timeContext,
                occurrences = occ.size,
                distinctDays = distinctDays,
                typicalMinuteOfDay = circularMean(occ.map { minuteOfDay(it.startMs) }),
                metrics = PatternMetrics(support, confidence, focus, dayCoverage, lift, score),
                sampleSemantics = semanticsOf[key]?.take(6) ?: emptyList()
            )
        }

        // Sorting first matters because dropSubsumed keeps whichever overlapping candidate comes
        // first, which is the higher-scored one.
        return dropSubsumed(scored.sortedByDescending { it.metrics.routineScore })
    }

    /** Promoted subset: above the floor, capped to the top-N for the UI/stream. */
    fun promoted(candidates: List<PatternCandidate>): List<PatternCandidate> =
        candidates.filter { it.metrics.routineScore > config.promotionThreshold }
            .take(config.maxRoutines)


    /**
     * Prunes overlapping fragments: a candidate is dropped when an already-kept,
     * higher-scored routine with the same context contains it or is contained in it
     * as a contiguous subsequence.
     */
    private fun dropSubsumed(sorted: List<PatternCandidate>): List<PatternCandidate> {
        val kept = mutableListOf<PatternCandidate>()
        candidateLoop@ for (candidate in sorted) {
            for (existing in kept) {
                // Only candidates in the same time context compete, so a morning chain never
                // suppresses its evening fragment.
                if (existing.timeContext == candidate.timeContext &&
                    (isContiguousSubsequence(candidate.sequence, existing.sequence) ||
                            isContiguousSubsequence(existing.sequence, candidate.sequence))
                ) continue@candidateLoop
            }
            kept += candidate
        }
        return kept
    }

    private fun isContiguousSubsequence(needle: List<String>, haystack: List<String>): Boolean {
        // Equal lengths return false, so only strict containment counts as subsumption.
        if (needle.size >= haystack.size) return false
        for (start in 0..(haystack.size - needle.size)) {
            if (haystack.subList(start, start + needle.size) == needle) return true
        }
        return false
    }

    /* ---------------- global tables ---------------- */


    private fun buildTransitionTable(
        sessions: List<Session>,
        sessionWeight: Map<String, Double>
    ): Map<String, Map<String, Double>> {
        val counts = mutableMapOf<String, MutableMap<String, Double>>()
        for (sess in sessions) {
            val weight = sessionWeight.getValue(sess.id)
            val seq = sess.sequence
            for (i in 0 until seq.size - 1) {
                val src = seq[i]
                val dst = seq[i + 1]

                val dstCount = counts.getOrPut(src) { mutableMapOf() }
                dstCount[dst] = (dstCount[dst] ?: 0.0) + weight
            }
        }
        // Normalize P(B|A) = count(A,B)/count(A,*)
        return counts.mapValues { (_, dsts) ->
            val total = dsts.values.sum().coerceAtLeast(1e-9)
            // This normalizes per source app. For example, A→B with weight 3 and A→C with weight 1
            // gives 0.75 and 0.25.
            dsts.mapValues { it.value / total }
        }
    }

    /** Global app share `P(app)` = recency-weighted app appearance count / total weight. */
    private fun buildMarginalTable(
        sessions: List<Session>,
        sessionWeight: Map<String, Double>
    ): Map<String, Double> {
        val counts = mutableMapOf<String, Double>()
        var total = 0.0
        for (sess in sessions) {
            val weight = sessionWeight.getValue(sess.id)
            for (app in sess.sequence) {
                counts[app] = (counts[app] ?: 0.0) + weight
                total += weight
            }
        }

        val safeTotal = total.coerceAtLeast(1e-9)
        // The result is each app's share of all weighted app appearances, and the shares sum to 1.
        return counts.mapValues { (_, count) -> count / safeTotal }
    }

    /** The set of day keys (year * 1000 + day of year) on which each app has been opened. */
    private fun buildAppDayIndex(sessions: List<Session>): Map<String, Set<Int>> {
        val index = mutableMapOf<String, MutableSet<Int>>()
        for (sess in sessions) {
            sess.sequence.forEachIndexed { i, app ->
                index.getOrPut(app) { mutableSetOf() }.add(dayKey(sess.timestamps[i]))
            }
        }
        return index
    }

    /* --------------------- metrics --------------------- */

    /** Geometric mean of transition confidences (0 if any adjacent edge is unseen). */
    private fun sequenceConfidence(
        sequence: List<String>,
        table: Map<String, Map<String, Double>>
    ): Double {
        /* Build probability pairs of P(B|A), zipWithNext is deconstructing a list into advancing pairs */
        val probabilities = sequence.zipWithNext { cur, nxt -> table[cur]?.get(nxt) ?: 0.0 }
        // An unseen edge or a single-app sequence gives 0. This also keeps ln away from 0.
        if (probabilities.isEmpty() || probabilities.any { it <= 0.0 }) return 0.0

        /* Geometric mean is proposed instead of arithmetic mean */
        return exp(probabilities.sumOf { ln(it) } / probabilities.size)
    }

    /** Geometric mean of per-transition lifts (0 if any adjacent edge is unseen). */
    private fun sequenceLift(
        sequence: List<String>,
        table: Map<String, Map<String, Double>>,
        marginal: Map<String, Double>
    ): Double {
        val probabilities = sequence.zipWithNext { cur, nxt ->
            val cnd = table[cur]?.get(nxt) ?: 0.0
            val baseline = marginal[nxt] ?: 0.0
            // For example, P(B|A) = 0.6 and P(B) = 0.2 give a lift of 3.
            if (cnd <= 0.0 || baseline <= 0.0) 0.0 else cnd / baseline
        }
        if (probabilities.isEmpty() || probabilities.any { it <= 0.0 }) return 0.0

        return exp(probabilities.sumOf { ln(it) } / probabilities.size)
    }

    /** Maps lift ≥ 1 onto [0,1], saturating at `config.liftSaturation`; lift ≤ 1 → 0. */
    private fun liftScore(lift: Double): Double =
        min(1.0, ln(lift.coerceAtLeast(1.0)) / ln(config.liftSaturation))

    /** Exponential recency weight with half-life [MiningConfig.recencyHalfLifeDays].
     * We use exponential decay. The weight halves every half-life
     * given in the config
     */
    private fun recencyWeight(atMs: Long, nowMs: Long): Double {
        // A future timestamp is clamped to age 0, so its weight is 1. With a 7-day half-life, a
        // 14-day-old session weighs 0.25.
        val ageDays = ((nowMs - atMs).coerceAtLeast(0) / 86_400_000.0)
        return 0.5.pow(ageDays / config.recencyHalfLifeDays)
    }

    private fun minuteOfDay(atMs: Long): Int {
        // Minutes and day keys follow the device's current default time zone, so they shift if
        // that zone changes.
        val cal = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = atMs }
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    private fun dayKey(atMs: Long): Int {
        val cal = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = atMs }
        // Day of year is at most 366, so year * 1000 keeps keys unique. For example, day 45 of a
        // year Y becomes Y*1000 + 45.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
    }

    /** Circular concentration in [0,1]: 1 = always the same time of day, 0 = uniform. */
    private fun circularConcentration(minutes: List<Int>): Double {
        if (minutes.isEmpty()) return 0.0
        val m = 24.0 * 60.0
        // This maps 1440 minutes onto one full circle, so 23:50 and 00:10 land close together.
        val angles = minutes.map { 2 * PI * it / m }
        val xs = angles.sumOf { cos(it) } / angles.size
        val ys = angles.sumOf { sin(it) } / angles.size
        // This is the mean resultant length. Two times 12 hours apart cancel to 0.
        return sqrt(xs * xs + ys * ys).coerceIn(0.0, 1.0)
    }

    /** Circular mean minute-of-day, robust to wrap-around across midnight. */
    private fun circularMean(minutes: List<Int>): Int {
        if (minutes.isEmpty()) return 0
        val m = 24.0 * 60.0
        val angles = minutes.map { 2 * PI * it / m }
        // atan2 returns an angle in -π..π. For example, 23:00 and 01:00 average to minute 0 rather
        // than noon.
        var angle = atan2(
            angles.sumOf { sin(it) } / angles.size,
            angles.sumOf { cos(it) } / angles.size
        )
        if (angle < 0) angle += 2 * PI
        // The clamp stops rounding from producing 1440.
        return ((angle / (2 * PI)) * m).toInt().coerceIn(0, m.toInt() - 1)
    }

    /** Interned routine key: the sequence plus its time context. */
    private data class Key(val sequence: List<String>, val timeContext: TimeContext)

    private data class Occurrence(val startMs: Long, val weight: Double, val dayKey: Int)
}
