/*
 * Shared helpers for the Robolectric tests: the application context, installing and removing
 * launchable apps in the shadow package manager, and emptying the Room database. An app counts as
 * launchable here because install gives it a MainActivity with a MAIN/LAUNCHER intent filter.
 * uninstall removes that activity as well as the package. Tests call installSeedApps when they
 * need the apps that the seed routines are built from.
 */
package com.weltaro.routine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.weltaro.routine.store.RoutineDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Launchable apps in Robolectric's package manager, and a clean store for each test. */
object TestApps {
    /** One app for each category the seed templates use (finance, shopping, browser by package words). */
    val seedApps = listOf(
        Triple("com.example.news", "뉴스앱", ApplicationInfo.CATEGORY_NEWS),
        Triple("com.example.bank", "은행앱", ApplicationInfo.CATEGORY_UNDEFINED),
        Triple("com.example.maps", "지도앱", ApplicationInfo.CATEGORY_MAPS),
        Triple("com.example.music", "음악앱", ApplicationInfo.CATEGORY_AUDIO),
        Triple("com.example.shop", "쇼핑앱", ApplicationInfo.CATEGORY_UNDEFINED),
        Triple("com.example.chat", "채팅앱", ApplicationInfo.CATEGORY_SOCIAL),
        Triple("com.example.browser", "브라우저앱", ApplicationInfo.CATEGORY_UNDEFINED),
        Triple("com.example.docs", "문서앱", ApplicationInfo.CATEGORY_PRODUCTIVITY),
        Triple("com.example.video", "영상앱", ApplicationInfo.CATEGORY_VIDEO),
    )

    /**
     * This is a getter, so the context is fetched again at each use, not held across tests.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun installSeedApps() = seedApps.forEach { (pkg, label, category) -> install(pkg, label, category) }

    fun install(pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                // nonLocalizedLabel is returned as the app's label directly, with no resource
                // lookup.
                nonLocalizedLabel = label
                // this. is needed because the parameter named category shadows the ApplicationInfo
                // field.
                this.category = category
            }
        })
        val main = ComponentName(pkg, "$pkg.MainActivity")
        // IfNotPresent lets a test install the same package again without adding a duplicate
        // activity.
        pm.addActivityIfNotPresent(main)
        // Without the MAIN/LAUNCHER filter, queries for launchable apps would not return the
        // package.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun uninstall(pkg: String) {
        val pm = shadowOf(context.packageManager)
        // Both the activity and the package are removed, so the app no longer appears as installed
        // or launchable.
        pm.removeActivity(ComponentName(pkg, "$pkg.MainActivity"))
        pm.deletePackage(pkg)
    }

    /** Robolectric keeps the database singleton across tests: start each test from empty tables. */
    fun clearStore() = runBlocking(Dispatchers.IO) { RoutineDatabase.get(context).clearAllTables() }
}
