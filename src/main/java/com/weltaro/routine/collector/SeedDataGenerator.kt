package com.weltaro.routine.collector

import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.EventSource
import java.util.Calendar
import kotlin.random.Random

/**
 * Synthesizes days of plausible behavior so the app is useful on day one.
 *
 * KEY DESIGN: it plants *temporal structure*, not random noise. Each routine is
 * a specific app sequence that happens at a consistent, jittered time.
 *
 * All action semantics are generic Korean nouns; no real content is invented
 * beyond concept ("코스피", "잔고"). This generator never invents prices or readings.
 */
class SeedDataGenerator(
    private val catalog: AppCatalog,
    private val categories: AppCategoryResolver,
) {

    /**
     * hour is an hour of day (0-23); the first step fires within ±jitterMinutes of it, on about an
     * adherence fraction of eligible days.
     */
    data class Template(
        val name: String,
        val steps: List<AppCategory>,          // app picked by category per step
        val hour: Int,
        val jitterMinutes: Int,
        val weekdaysOnly: Boolean,
        val adherence: Double,                 // fraction of eligible days it fires
        val gapMinutes: IntRange,              // spacing between steps
        val semantics: List<String> = emptyList(),
    )

    /** A routine bound to the concrete apps it will use on this device. */
    data class Planted(val template: Template, val apps: List<AppCatalog.ResolvedApp>)

    // Plausible, neutral routines. Steps are categories so any personal device
    // that merely has these KINDS of apps can host the routine.
    private val templates = listOf(
        Template("아침 투자 점검", listOf(AppCategory.NEWS, AppCategory.FINANCE), 9, 12,
            weekdaysOnly = true, 0.85, 3..7, listOf("코스피", "시황", "장전브리핑", "환율", "주문", "잔고", "평가손익")),
        Template("출근 이동", listOf(AppCategory.NAVIGATION, AppCategory.AUDIO), 8, 18,
            weekdaysOnly = true, 0.75, 2..5),
        Template("점심 주문", listOf(AppCategory.SHOPPING, AppCategory.SOCIAL), 12, 22,
            weekdaysOnly = true, 0.55, 3..9),
        Template("오후 자료 참조", listOf(AppCategory.BROWSER, AppCategory.PRODUCTIVITY), 15, 45,
            weekdaysOnly = true, 0.65, 4..12),
        Template("저녁 미디어", listOf(AppCategory.VIDEO, AppCategory.AUDIO), 22, 35,
            weekdaysOnly = false, 0.7, 8..25),
        Template("대화하며 참조", listOf(AppCategory.SOCIAL, AppCategory.BROWSER), 20, 40,
            weekdaysOnly = false, 0.5, 2..8),
    )

    /** Resolve which concrete installed apps back each routine step. Pure; testable. */
    fun plan(): List<Planted> {
        val installed = installedByCategory()
        /**
         * Each step takes the first installed app of its category, so allLaunchable() order
         * decides which app hosts a routine.
         */
        return templates.mapNotNull { t ->
            val apps = t.steps.mapNotNull { cat -> installed[cat]?.firstOrNull() }
            // Need the full chain; a routine missing a step is not real evidence.
            if (apps.size == t.steps.size && apps.map { it.packageName }.distinct().size == apps.size)
                // Routines whose steps resolve to the same package are dropped, because such a
                // chain would read as one app repeating.
                Planted(t, apps) else null
        }
    }

    /** Up to 12 incidental apps not used by any routine, so transitions aren't trivially pure. */
    fun fillerApps(planted: List<Planted>): List<AppCatalog.ResolvedApp> {
        // Filler never includes a routine's app, so filler taps cannot strengthen or blur a
        // planted sequence.
        val used = planted.flatMap { it.apps }.map { it.packageName }.toSet()
        return catalog.allLaunchable()
            .filterNot { it.packageName in used }
            .take(12)          // deterministic; not the point, just noise
    }

    private fun installedByCategory(): Map<AppCategory, List<AppCatalog.ResolvedApp>> =
        catalog.allLaunchable().groupBy { categories.categoryOf(it.packageName) }

    /**
     * Generate `days` of events ending at `nowMs`. Deterministic (fixed seed) so
     * tests can pin exact expectations. Returned in chronological ascending order.
     */
    fun generate(
        planted: List<Planted>,
        filler: List<AppCatalog.ResolvedApp>,
        days: Int = 30,
        nowMs: Long = System.currentTimeMillis(),
    ): List<BehaviorEvent> {
        // Every draw comes from this one stream, so adding, removing or reordering any rng call
        // shifts all later values and breaks pinned test expectations.
        val rng = Random(42)
        val out = ArrayList<BehaviorEvent>()

        // Oldest day first; the day containing nowMs itself is never generated.
        for (dayIndex in (days downTo 1)) {
            val day = Calendar.getInstance().apply {
                timeInMillis = nowMs
                add(Calendar.DAY_OF_YEAR, -dayIndex)
            }
            val isWeekend = day[Calendar.DAY_OF_WEEK].let {
                it == Calendar.SATURDAY || it == Calendar.SUNDAY
            }

            for (p in planted) {
                val t = p.template
                // Weekend days are skipped before the adherence draw, so which weekdays the
                // calendar yields changes the random sequence.
                if (t.weekdaysOnly && isWeekend) continue
                if (rng.nextDouble() >= t.adherence) continue     // misses the routine sometimes

                // The upper bound is exclusive; jitter 12 gives an offset from -12 to +12 minutes,
                // e.g. 9:00 becomes 8:48 to 9:12.
                var clock = atTime(day, t.hour, rng.nextInt(-t.jitterMinutes, t.jitterMinutes + 1))
                for (app in p.apps) {
                    out += event(clock, app, sampleSemantics(rng, t))
                    // last + 1 makes the range inclusive: 3..7 yields 3 to 7 minutes. The clock
                    // also advances after the final step, but that value is not used.
                    clock += minutes(rng.nextInt(t.gapMinutes.first, t.gapMinutes.last + 1))
                }
            }

            if (filler.isNotEmpty()) {
                // Adds 4 to 10 filler events per day, at random minutes between 08:00 and 22:59.
                repeat(rng.nextInt(4, 11)) {
                    val ts = atTime(day, rng.nextInt(8, 23), rng.nextInt(0, 60))
                    out += event(ts, filler[rng.nextInt(filler.size)], emptyList())
                }
            }
        }
        // Routines and filler interleave within a day and are appended out of order, so this sort
        // is required.
        return out.sortedBy { it.timestampMs }
    }

    private fun sampleSemantics(rng: Random, t: Template): List<String> {
        if (t.semantics.isEmpty()) return emptyList()
        // Keeps at most 3 shuffled concepts, then passes them through PrivacyFilter.sanitize.
        return PrivacyFilter.sanitize(t.semantics.shuffled(rng).take(3))
    }

    private fun atTime(day: Calendar, hour: Int, minuteOffset: Int): Long {
        val c = (day.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // The offset is added in milliseconds rather than set as MINUTE, so a negative offset
        // rolls into the previous hour.
        return c.timeInMillis + minutes(minuteOffset)
    }

    /**
     * Long math prevents Int overflow for large minute counts.
     */
    private fun minutes(n: Int) = n * 60_000L

    private fun event(ts: Long, app: AppCatalog.ResolvedApp, semantics: List<String>) =
        BehaviorEvent(
            timestampMs = ts,
            packageName = app.packageName,
            appLabel = app.label,
            screenSemantics = semantics,
            source = EventSource.SEED,
        )
}
