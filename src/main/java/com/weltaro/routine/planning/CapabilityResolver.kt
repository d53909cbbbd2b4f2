/*
 * Inspects the device and decides whether each candidate action can run on it. deviceContext
 * snapshots build info, screen configuration, multi-window support, DeX state, permission states
 * and whether either of two listed packages is installed. ActionRanker passes that snapshot to
 * preferredExperience and availability. availability dispatches on the action type string,
 * checking installed apps through AppCatalog, the write-settings permission or a Bluetooth
 * adapter, and attaches a reason text whenever it answers false.
 */
package com.weltaro.routine.planning

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import com.weltaro.routine.collector.AppCatalog
import com.weltaro.routine.collector.RoutineAccessibilityService
import com.weltaro.routine.collector.UsageStatsImporter
import com.weltaro.routine.execution.appList
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

/** 현재 기기에서 무엇이 가능한지 파악하고, 액션을 실제로 실행 가능한지 판정한다. */
class CapabilityResolver(private val context: Context, private val catalog: AppCatalog) {

    /**
     * Reads the configuration on each call, so the snapshot reflects state at call time; a package
     * lookup that throws counts as not installed.
     */
    fun deviceContext(): DeviceContext {
        val config = context.resources.configuration
        return DeviceContext(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            sdkInt = Build.VERSION.SDK_INT,
            formFactor = formFactor(config),
            screenWidthDp = config.screenWidthDp,
            screenHeightDp = config.screenHeightDp,
            supportsMultiWindow = !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
            isDexMode = isDexMode(config),
            accessibilityEnabled = RoutineAccessibilityService.isEnabled(context),
            usageAccessGranted = UsageStatsImporter(context, catalog).hasPermission(),
            shizukuInstalled = listOf("moe.shizuku.privileged.api", "rikka.shizuku.privileged.api").any { pkg ->
                runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
            },
        )
    }

    /**
     * DeX is checked first, then the 840dp and 600dp width thresholds, e.g. a 700dp-wide screen
     * gives Multi Window.
     */
    fun preferredExperience(device: DeviceContext): String = when {
        device.isDexMode -> "Desktop Window Layout"
        device.screenWidthDp >= 840 -> "Large Canvas"
        device.screenWidthDp >= 600 -> "Multi Window"
        else -> "Split Screen"
    }

    /**
     * reason is null whenever available is true.
     */
    data class Availability(val available: Boolean, val reason: String? = null)

    fun availability(action: CandidateAction, device: DeviceContext): Availability = when (action.type) {
        "NOTIFY_SUGGESTION" -> Availability(true)
        "AI_GENERATED_APP_PAIR" -> appPairAvailability(action, device)
        "LAUNCH_SEQUENCE" -> {
            // An empty app list has nothing missing, so it counts as available here, unlike the
            // two-app minimum for app pairs.
            val apps = action.appList()
            val missing = apps.filterNot { catalog.isInstalled(it) }
            if (missing.isEmpty()) Availability(true) else Availability(false, "미설치 앱: ${missing.joinToString()}")
        }
        "HARDWARE_PROFILE" -> {
            // Settings.System.canWrite reports whether the user has granted this app
            // write-settings access.
            if (Settings.System.canWrite(context)) Availability(true)
            else Availability(false, "시스템 설정 쓰기 권한 없음 (WRITE_SETTINGS)")
        }
        "CONNECTIVITY_PROFILE" -> {
            // Only checks that an adapter exists, not that Bluetooth is switched on.
            val bt = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            if (bt == null) Availability(false, "블루투스 어댑터 없음") else Availability(true)
        }
        else -> Availability(false, "알 수 없는 액션 타입")
    }

    /**
     * Checks run in this order, so the reason names the first failing condition: multi-window
     * support, at least two apps, then installation.
     */
    private fun appPairAvailability(action: CandidateAction, device: DeviceContext): Availability {
        if (!device.supportsMultiWindow) return Availability(false, "멀티윈도우 미지원 기기")
        val apps = action.appList()
        if (apps.size < 2) return Availability(false, "앱 페어에는 앱 2개가 필요")
        val missing = apps.filterNot { catalog.isInstalled(it) }
        if (missing.isNotEmpty()) return Availability(false, "미설치 앱: ${missing.joinToString()}")
        return Availability(true)
    }

    /**
     * Uses the same thresholds as preferredExperience, so Tablet pairs with Large Canvas,
     * Foldable-Open with Multi Window and Phone with Split Screen.
     */
    private fun formFactor(config: Configuration): String = when {
        isDexMode(config) -> "DeX"
        config.screenWidthDp >= 840 -> "Tablet"
        config.screenWidthDp >= 600 -> "Foldable-Open"
        else -> "Phone"
    }

    /**
     * Any reflection failure, including a missing field, yields false.
     */
    private fun isDexMode(config: Configuration): Boolean {
        // Configuration.semDesktopModeEnabled — 삼성 DeX가 켜져 있을 때 1
        return runCatching {
            val field = Configuration::class.java.getDeclaredField("semDesktopModeEnabled")
            field.getInt(config) == 1
        }.getOrDefault(false)
    }
}
