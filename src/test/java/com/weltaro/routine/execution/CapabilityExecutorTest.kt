/*
 * Runs CapabilityExecutor on one-action plans under Robolectric and checks the chain of strategies
 * each action type tries. The DeviceContext reports accessibility off, no usage access and no
 * Shizuku. path() reduces a result to (strategy, available, succeeded) triples, so a whole chain
 * can be compared in one assertion. Some tests switch a permission or an app-op mode between runs
 * to show both the refused branch and the granted branch. Side effects are read from the shadow
 * application's started activities, NotificationManager and system settings.
 */
package com.weltaro.routine.execution

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import com.weltaro.routine.TestApps
import com.weltaro.routine.model.ActionPlan
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.RankedAction
import com.weltaro.routine.model.ScoreBreakdown
import com.weltaro.routine.pipeline.PipelineBus
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each action type through the strategy chain as the device under Robolectric offers it. */
@RunWith(RobolectricTestRunner::class)
class CapabilityExecutorTest {
    /**
     * Accessibility off and Shizuku not installed make the strategies that need them unavailable
     * in every test below.
     */
    private val device = DeviceContext("robolectric", "test", 35, "Phone", 411, 891,
        supportsMultiWindow = true, isDexMode = false, accessibilityEnabled = false,
        usageAccessGranted = false, shizukuInstalled = false)

    private fun plan(type: String, params: Map<String, String>): ActionPlan {
        val action = CandidateAction(type, "동작", "이유", params)
        // The single ranked action is also the plan's chosen one, so the executor runs exactly
        // this candidate.
        val ranked = RankedAction(action, ScoreBreakdown.of(0.4, 0.0, 0.15, 0.1, 0.05), true)
        val intent = IntentHypothesis("의도", "", "", "", emptyList(), listOf(action), "test")
        return ActionPlan("p", "k", intent, listOf(ranked), ranked)
    }

    /**
     * Each run builds a new executor and blocks until its chain ends.
     */
    private fun run(type: String, params: Map<String, String>): ExecutionResult =
        runBlocking { CapabilityExecutor(TestApps.context).execute(plan(type, params), device) }

    /** strategy → (available, succeeded) of each attempt, in chain order. */
    private fun ExecutionResult.path() = attempts.map { Triple(it.strategy, it.available, it.succeeded) }

    @Test
    fun appPairFallsThroughToTheSimulation() {
        TestApps.installSeedApps()
        val r = run("AI_GENERATED_APP_PAIR", mapOf("apps" to "com.example.news,com.example.bank", "labels" to "뉴스앱,은행앱"))
        // Shizuku is unavailable. The adjacent launch is available but does not count as success.
        // The accessibility split is unavailable. The simulation then succeeds.
        assertEquals(listOf(Triple("SHIZUKU_WINDOW", false, false), Triple("ADJACENT_LAUNCH", true, false),
            Triple("ACCESSIBILITY_SPLIT", false, false), Triple("SIMULATED", true, true)), r.path())
        assertEquals("권한도우미 미설치", r.attempts[0].detail)
        assertEquals("접근성 서비스 꺼짐", r.attempts[2].detail)
        assertTrue(r.simulated)
        // The adjacent launch really started both apps, the second beside the first.
        val app = shadowOf(TestApps.context as Application)
        // Intents are read back newest first, so bank, started second, comes out before news.
        val second = app.nextStartedActivity
        assertEquals("com.example.bank", second.`package`)
        assertTrue(second.flags and Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT != 0)
        assertEquals("com.example.news", app.nextStartedActivity.`package`)
    }

    @Test
    fun launchSequenceStartsTheAppsInOrder() {
        TestApps.installSeedApps()
        val r = run("LAUNCH_SEQUENCE", mapOf("apps" to "com.example.maps,com.example.music"))
        assertEquals("LAUNCH_SEQUENCE", r.succeededWith)
        // The detail lists the packages in launch order.
        assertEquals("실행 순서: com.example.maps → com.example.music", r.attempts.single().detail)
        // Spaces after the commas are not part of the package names.
        assertEquals("LAUNCH_SEQUENCE", run("LAUNCH_SEQUENCE", mapOf("apps" to "com.example.maps, com.example.music")).succeededWith)
    }

    @Test
    fun cancellationEndsTheChain() = runBlocking {
        TestApps.installSeedApps()
        PipelineBus.reset()
        // The job shares runBlocking's single thread, so it only runs while the test suspends in
        // delay.
        val job = launch { CapabilityExecutor(TestApps.context).execute(plan("LAUNCH_SEQUENCE", mapOf("apps" to "com.example.maps,com.example.music")), device) }
        delay(200) // inside the wait after the first launch
        job.cancelAndJoin()
        // Only the start event is published; cancellation stops the chain before any later event.
        assertEquals(listOf("실행 시작: 동작"), PipelineBus.replayCache().map { it.title })
    }

    @Test
    fun notifySuggestionPostsOnlyWithThePermission() {
        val denied = run("NOTIFY_SUGGESTION", mapOf("atMinute" to "540"))
        // Without POST_NOTIFICATIONS, NOTIFY is unavailable and the chain falls to the simulation.
        assertEquals(listOf(Triple("NOTIFY", false, false), Triple("SIMULATED", true, true)), denied.path())
        assertEquals("알림 권한 없음", denied.attempts[0].detail)

        shadowOf(TestApps.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, NOTIFY succeeds, even with no params.
        assertEquals("NOTIFY", run("NOTIFY_SUGGESTION", emptyMap()).succeededWith)
        val nm = shadowOf(TestApps.context.getSystemService(NotificationManager::class.java))
        // Exactly one notification exists, so the denied run posted none.
        assertEquals(1, nm.allNotifications.size)
    }

    @Test
    fun connectivityProfileOpensTheBluetoothPanel() {
        val r = run("CONNECTIVITY_PROFILE", mapOf("bluetooth" to "ENABLE"))
        // Without Shizuku the chain moves on to the panel, which succeeds by opening the Bluetooth
        // settings screen.
        assertEquals(listOf(Triple("SHIZUKU_CONNECTIVITY", false, false), Triple("CONNECTIVITY_PANEL", true, true)), r.path())
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
            shadowOf(TestApps.context as Application).nextStartedActivity.action)
    }

    @Test
    fun hardwareProfileWritesBrightnessOnlyWithWriteSettings() {
        val appOps = shadowOf(TestApps.context.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED refuses WRITE_SETTINGS, so both hardware strategies are unavailable and the
        // simulation ends the chain.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), TestApps.context.packageName, AppOpsManager.MODE_ERRORED)
        val denied = run("HARDWARE_PROFILE", mapOf("brightness" to "15"))
        assertEquals(listOf(Triple("SHIZUKU_HARDWARE", false, false), Triple("HARDWARE_SETTINGS", false, false),
            Triple("SIMULATED", true, true)), denied.path())

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), TestApps.context.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals("HARDWARE_SETTINGS", run("HARDWARE_PROFILE", mapOf("brightness" to "15")).succeededWith)
        // With the mode allowed, the brightness value is really written and reads back as 15.
        assertEquals(15, Settings.System.getInt(TestApps.context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }
}
