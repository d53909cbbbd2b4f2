/*
 * Tests RoutineEngine end to end under Robolectric: seeding and discovery, approval and rejection,
 * rediscovery revisions, usage-stats import, live accessibility events and the dashboard server.
 * Each test starts from empty tables and a reset PipelineBus, and gets a new engine on an
 * Unconfined scope that tearDown cancels. Most tests call discover(), which regenerates seed
 * events and then runs discovery. Its results therefore depend on which TestApps packages are
 * installed at that moment. Assertions read engine.state, the library, the Room DAO, shared
 * preferences and PipelineBus's replay cache.
 */
package com.weltaro.routine

import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import android.view.accessibility.AccessibilityEvent
import com.weltaro.routine.collector.RoutineAccessibilityService
import com.weltaro.routine.model.EventSource
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.server.DashboardServer
import com.weltaro.routine.store.RoutineDatabase
import java.net.ConnectException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class RoutineEngineTest {
    /**
     * Unconfined runs engine work on the test thread until it suspends. SupervisorJob keeps one
     * failing child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private lateinit var engine: RoutineEngine

    @Before
    fun setUp() {
        TestApps.clearStore()
        PipelineBus.reset()
        // The engine is built only after the store is cleared and the bus is reset, so it sees no
        // earlier test's data.
        engine = RoutineEngine(TestApps.context, scope)
    }

    @After
    fun tearDown() = scope.cancel()

    private fun discover() = runBlocking {
        // regenerateSeed must run first: discovery reads the events it writes.
        engine.regenerateSeed()
        engine.runDiscovery()
    }

    @Test
    fun discoveryFindsThePlantedRoutinesAndSavesThem() {
        TestApps.installSeedApps()
        discover()
        val s = engine.state.value
        // After discovery the engine waits for approval; it does not execute anything.
        assertEquals("AWAITING_APPROVAL", s.phase)
        assertTrue(s.routines.isNotEmpty())
        // The test expects every routine to be labelled by the heuristic reasoner.
        assertTrue(s.routines.all { it.intent.reasoner == "heuristic" })
        // Every routine is one of the planted app chains.
        val planted = setOf(
            listOf("com.example.news", "com.example.bank"), listOf("com.example.maps", "com.example.music"),
            listOf("com.example.shop", "com.example.chat"), listOf("com.example.browser", "com.example.docs"),
            listOf("com.example.video", "com.example.music"), listOf("com.example.chat", "com.example.browser"),
        )
        // Each discovered sequence must be exactly one of these six two-app chains.
        assertTrue(s.routines.all { it.pattern.sequence in planted })
        val saved = runBlocking { engine.library.all() }.map { it.key }.toSet()
        // Library keys are "discovered:" plus the pattern key. The saved key set must equal the
        // shown routines exactly, with no extra or missing rows.
        assertEquals(s.routines.map { "discovered:${it.pattern.key}" }.toSet(), saved)
    }

    @Test
    fun withoutAppsOrEventsDiscoveryStopsWithItsMessage() = runBlocking {
        // With no apps installed, seeding already reports that no routine can be built.
        // runDiscovery then finds no events and leaves the phase IDLE.
        engine.regenerateSeed()
        assertTrue(engine.state.value.message.startsWith("설치된 앱으로 만들 수 있는 루틴이 없습니다"))
        engine.runDiscovery()
        assertEquals("이벤트가 없습니다. 먼저 시드 데이터를 생성하세요.", engine.state.value.message)
        assertEquals("IDLE", engine.state.value.phase)
    }

    @Test
    fun approveExecutesAndStoresTheRun_rejectLowersPreferenceAndDropsTheRoutine() = runBlocking {
        TestApps.installSeedApps()
        discover()
        // The test requires approval of the first routine to return a result.
        val result = engine.approveAndExecute()!!
        // succeededWith must name the strategy of the last attempt that succeeded.
        assertEquals(result.attempts.last { it.succeeded }.strategy, result.succeededWith)
        val rows = RoutineDatabase.get(TestApps.context).dao().recentExecutions()
        // Exactly one execution row is stored, and it carries this plan's id.
        assertEquals(listOf(result.planId), rows.map { it.planId })

        // Captured before reject so the remaining list can be compared with it.
        val before = engine.state.value.routines
        // The preference key is "rejected_" plus the chosen action type of the head routine, the
        // one reject acts on.
        val type = before[0].plan.chosen.action.type
        engine.reject()
        // reject drops the head routine and keeps the rest in their order.
        assertEquals(before.drop(1), engine.state.value.routines)
        val prefs = TestApps.context.getSharedPreferences("routine_prefs", 0)
        // One rejection raises the stored count from 0 to 1.
        assertEquals(1, prefs.getInt("rejected_$type", 0))
    }

    @Test
    fun rediscoveryRaisesTheRevision_missingRoutinesGoStale_executeSavedRecordsTheRun() = runBlocking {
        TestApps.installSeedApps()
        discover()
        val first = engine.library.all().associateBy { it.key }
        // Fewer days of history change the counts; without the bank app the investing routine is gone.
        TestApps.uninstall("com.example.bank")
        engine.regenerateSeed(days = 20)
        // Other seed apps are still installed, so seeding reports no message this time.
        assertEquals("", engine.state.value.message)
        engine.runDiscovery()
        val second = engine.library.all().associateBy { it.key }
        val kept = engine.state.value.routines.map { "discovered:${it.pattern.key}" }
        // The first current routine that also existed in the first run must be at revision 2,
        // meaning it was updated once.
        val again = second.getValue(kept.first { it in first })
        assertEquals(2, again.revision)
        assertTrue(again.changeNote!!.startsWith("관측"))
        // single requires exactly one library row that is no longer among the current routines.
        val gone = second.values.single { it.key !in kept }
        // A routine that has gone stale keeps its old title and gets the fixed note.
        assertTrue(gone.stale && gone.title == first.getValue(gone.key).title)
        assertEquals("최근 기록에서 이 패턴이 보이지 않습니다", gone.changeNote)

        val results = engine.executeSaved(again)
        val run = engine.library.all().single { it.key == again.key }
        assertNotNull(run.lastRunAt)
        // lastRunResult is expected to be every result's succeededWith joined with no separator,
        // with null counted as empty.
        assertEquals(results.joinToString("") { it.succeededWith ?: "" }, run.lastRunResult)
    }

    @Test
    fun usageImportWarnsWithoutAccessAndImportsForegroundChangesWithIt() = runBlocking {
        val ctx = TestApps.context
        val appOps = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED refuses usage access, so the import only posts a warning, which is the last
        // event on the bus.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_IGNORED)
        engine.importUsageStats()
        assertEquals("사용정보 접근 권한 없음", PipelineBus.replayCache().last().title)

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(ctx.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // A repeat and this app itself are not transitions.
        listOf("com.example.news", "com.example.news", ctx.packageName, "com.example.bank").forEachIndexed { i, pkg ->
            usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main")
                .setTimeStamp(now - 4000 + i * 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        }
        // Trace: news at -4000, the repeated news at -3000 is dropped, this app at -2000 is
        // dropped, and bank at -1000 is kept. That leaves two rows, listed newest first.
        engine.importUsageStats()
        assertEquals(listOf("com.example.bank", "com.example.news"), engine.loadUsageHistory().map { it.packageName })
        // Both imported rows are counted under the USAGE_STATS source.
        assertEquals(2, engine.usageCounts()[EventSource.USAGE_STATS])
    }

    @Test
    fun liveEventReachesTheEngineAndAnEnabledRoutineIsSuggested() = runBlocking {
        TestApps.installSeedApps()
        discover()
        val routine = engine.state.value.routines.first()
        val firstApp = routine.pattern.sequence.first()
        // The enabled authored routine's single LAUNCH_SEQUENCE starts with the first app of a
        // discovered routine, so one live event for that app matches its first step.
        val key = engine.library.saveAuthored("아침 루틴", "요약", "Simultaneous Information View", "요청",
            listOf(com.weltaro.routine.model.CandidateAction("LAUNCH_SEQUENCE", "실행", "", mapOf("apps" to firstApp))))
        engine.library.setEnabled(key, true)

        // setupService creates the service and runs its onCreate, so it can receive events
        // directly.
        val service = Robolectric.setupService(RoutineAccessibilityService::class.java)
        // A window-state change naming firstApp is the event the service collects.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = firstApp
            className = "$firstApp.MainActivity"
        })
        // The event reaches the engine asynchronously, so the test polls every 50 ms for up to 10
        // s until liveMatchProgress leaves 0.
        val deadline = System.currentTimeMillis() + 10_000
        while (engine.state.value.liveMatchProgress == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)

        val s = engine.state.value
        // The live tail holds only this app, and one step of the routine is matched.
        assertEquals(listOf(firstApp), s.liveTail)
        assertEquals(1, s.liveMatchProgress)
        val stored = RoutineDatabase.get(TestApps.context).dao().recentEvents(1).single()
        // The event is stored with the ACCESSIBILITY source.
        assertEquals(firstApp to "ACCESSIBILITY", stored.packageName to stored.source)
        val posted = shadowOf(TestApps.context.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification is posted, and its title is the saved routine's title.
        assertEquals(listOf("아침 루틴"), posted.map { it.extras.getString("android.title") })
    }

    @Test
    fun dashboardServesStateAndEventsOnLoopback() {
        TestApps.installSeedApps()
        discover()
        // Port 0 lets the OS choose a free port. The server binds to loopback only.
        val server = DashboardServer(engine, port = 0, host = "127.0.0.1")
        server.start()
        assertTrue(server.running)
        val state = Json.parseToJsonElement(URL("${server.address}/api/state").readText()).jsonObject
        assertEquals("AWAITING_APPROVAL", state["phase"]!!.jsonPrimitive.content)
        // routineCount is compared as primitive text, so it is checked against the list size as a
        // string.
        assertEquals(engine.state.value.routines.size.toString(), state["routineCount"]!!.jsonPrimitive.content)
        val events = Json.parseToJsonElement(URL("${server.address}/api/events").readText()).jsonArray
        // /api/events must list the same titles as the bus's replay cache, in the same order.
        assertEquals(PipelineBus.replayCache().map { it.title },
            events.map { it.jsonObject["title"]!!.jsonPrimitive.content })
        // The address is saved before stop so the refused connection can be checked afterwards.
        val address = server.address
        server.stop()
        assertFalse(server.running)
        // After stop, a new request must fail with a refused connection, not some other error.
        assertTrue(runCatching { URL("$address/api/state").readText() }.exceptionOrNull() is ConnectException)
    }
}
