/*
 * Checks three collector rules under Robolectric: PrivacyFilter.sanitize, AppCategoryResolver's
 * category lookup, and AppCatalog's listing of launchable apps.
 */
package com.weltaro.routine.collector

import android.content.pm.ApplicationInfo
import com.weltaro.routine.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectorRulesTest {

    @Test
    fun privacyFilterKeepsOnlyNeutralWords() {
        // Trace: " 코스피 " is trimmed and kept, "" is dropped, the amount is dropped, and "잔고" is
        // kept. The mail address, the URL and the www host are dropped, and the second 코스피 is
        // dropped as a repeat, leaving first-seen order.
        assertEquals(listOf("코스피", "잔고"),
            PrivacyFilter.sanitize(listOf(" 코스피 ", "", "1,250원", "잔고", "user@mail.com", "https://x.kr/a", "코스피", "www.shop")))
    }

    @Test
    fun categoryComesFromTheAppCategoryThenFromPackageWords() {
        TestApps.install("com.example.maps", "지도", ApplicationInfo.CATEGORY_MAPS)
        TestApps.install("com.example.bank", "은행")
        TestApps.install("com.example.paytool", "결제", ApplicationInfo.CATEGORY_SOCIAL)
        TestApps.install("com.example.notes", "메모")
        val resolver = AppCategoryResolver(TestApps.context)
        // maps takes its declared category. bank has none, so the package word decides. paytool's
        // declared SOCIAL is used before any package word. notes matches neither, so it is
        // UNKNOWN. An uninstalled package is still judged by its words.
        assertEquals(AppCategory.NAVIGATION, resolver.categoryOf("com.example.maps"))
        assertEquals(AppCategory.FINANCE, resolver.categoryOf("com.example.bank"))
        assertEquals(AppCategory.SOCIAL, resolver.categoryOf("com.example.paytool"))
        assertEquals(AppCategory.UNKNOWN, resolver.categoryOf("com.example.notes"))
        assertEquals(AppCategory.FINANCE, resolver.categoryOf("not.installed.bank"))
    }

    @Test
    fun catalogListsOtherLaunchableAppsInPackageOrder() {
        TestApps.install("com.example.zeta", "제타")
        TestApps.install("com.example.alpha", "알파")
        val catalog = AppCatalog(TestApps.context)
        // alpha is listed before zeta although it was installed later, because the list is ordered
        // by package name.
        assertEquals(listOf(AppCatalog.ResolvedApp("com.example.alpha", "알파"), AppCatalog.ResolvedApp("com.example.zeta", "제타")),
            catalog.allLaunchable())
        assertTrue(catalog.isInstalled("com.example.zeta"))
        assertFalse(catalog.isInstalled("com.example.none"))
        // For a package that is not installed, labelOf falls back to the package name itself.
        assertEquals("com.example.none", catalog.labelOf("com.example.none"))
    }
}
