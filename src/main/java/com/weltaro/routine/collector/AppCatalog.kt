package com.weltaro.routine.collector

import android.content.Context
import android.content.Intent

/** The launchable apps of this device (launcher intent, this app excluded), in package-name order. */
class AppCatalog(private val context: Context) {

    data class ResolvedApp(val packageName: String, val label: String)

    fun allLaunchable(): List<ResolvedApp> = launchablePackages().map { ResolvedApp(it, labelOf(it)) }

    /** Counts without looking up every label. */
    fun launchableCount(): Int = launchablePackages().size

    private fun launchablePackages(): List<String> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return context.packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName }
            .filter { it != context.packageName }
            .distinct()
            .sorted()
    }

    fun isInstalled(pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** The app's label, or the package name when the package is unknown. */
    fun labelOf(pkg: String): String = runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)
}
