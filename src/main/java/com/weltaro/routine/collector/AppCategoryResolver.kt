package com.weltaro.routine.collector

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Category from ApplicationInfo.category; the kinds Android has no category for (finance, shopping,
 * browser, health) come from words in the package name.
 */
class AppCategoryResolver(private val context: Context) {

    fun categoryOf(pkg: String): AppCategory {
        val category = runCatching { context.packageManager.getApplicationInfo(pkg, 0).category }
            .getOrDefault(ApplicationInfo.CATEGORY_UNDEFINED)
        return when (category) {
            ApplicationInfo.CATEGORY_NEWS -> AppCategory.NEWS
            ApplicationInfo.CATEGORY_MAPS -> AppCategory.NAVIGATION
            ApplicationInfo.CATEGORY_AUDIO -> AppCategory.AUDIO
            ApplicationInfo.CATEGORY_SOCIAL -> AppCategory.SOCIAL
            ApplicationInfo.CATEGORY_PRODUCTIVITY -> AppCategory.PRODUCTIVITY
            ApplicationInfo.CATEGORY_VIDEO -> AppCategory.VIDEO
            ApplicationInfo.CATEGORY_GAME -> AppCategory.GAME
            else -> pkg.lowercase().let { name ->
                PACKAGE_WORDS.entries.firstOrNull { (_, words) -> words.any { it in name } }?.key
            } ?: AppCategory.UNKNOWN
        }
    }

    private companion object {
        val PACKAGE_WORDS = mapOf(
            AppCategory.FINANCE to listOf("bank", "pay", "stock", "finance", "invest", "securities", "wallet"),
            AppCategory.SHOPPING to listOf("shop", "mall", "coupang", "market", "delivery"),
            AppCategory.BROWSER to listOf("browser", "chrome", "firefox", "opera", "internet"),
            AppCategory.HEALTH to listOf("health", "fitness", "workout"),
        )
    }
}
