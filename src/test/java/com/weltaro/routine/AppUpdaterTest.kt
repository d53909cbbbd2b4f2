/*
 * Exercises AppUpdater's update check and its download-and-install path against a local
 * UpdateServerStub that serves a temporary APK file, together with Robolectric's shadow
 * DownloadManager and package manager. setUp writes the APK, starts the server and points
 * BuildConfig.UPDATE_APK_URL at it. tearDown stops the server and restores the saved URL, because
 * BuildConfig is mutable global state shared with later tests. The check tests read
 * AppUpdater.state after each call. The download tests go through downloadSigned, which sets up
 * signing data, completes the download request and then polls the state.
 */
package com.weltaro.routine

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.weltaro.routine.stubs.UpdateServerStub
import com.weltaro.routine.update.AppUpdater
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AppUpdater against the download-server stand-in (stubs/UpdateServerStub.kt) and Robolectric's DownloadManager. */
@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val context get() = TestApps.context
    /**
     * Captured when the test instance is built, before setUp overwrites the global URL, so
     * tearDown can put the build's own value back.
     */
    private val savedUrl = BuildConfig.UPDATE_APK_URL
    private lateinit var apk: File
    private lateinit var server: UpdateServerStub

    @Before
    fun setUp() {
        // The content only has to differ between the two checks of the first test, so three bytes
        // are enough.
        apk = tmp.newFile("served.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        server = UpdateServerStub(apk).also { it.start() }
        // AppUpdater reads its URL from BuildConfig, so every request it makes in these tests goes
        // to the local server.
        BuildConfig.UPDATE_APK_URL = server.url
    }

    @After
    fun tearDown() {
        // This also runs after checkFailsWhenTheServerIsDown has already stopped the server
        // itself.
        server.stop()
        BuildConfig.UPDATE_APK_URL = savedUrl
    }

    @Test
    fun checkIsUpToDateOnFirstRunAndAvailableOnceTheServedApkChanges() = runBlocking {
        // The first check is expected to treat the served file as current, so it reports UpToDate.
        // Rewriting the file with different bytes then makes the next check report Available.
        AppUpdater.check(context)
        assertEquals(AppUpdater.State.UpToDate, AppUpdater.state.value)
        apk.writeBytes(byteArrayOf(4, 5, 6))
        AppUpdater.check(context)
        assertEquals(AppUpdater.State.Available, AppUpdater.state.value)
    }

    @Test
    fun checkFailsWhenTheServerIsDown() = runBlocking {
        // With the server stopped, the URL points at a closed port. The test only requires some
        // Failed state, not a particular message.
        server.stop()
        AppUpdater.check(context)
        assertTrue(AppUpdater.state.value is AppUpdater.State.Failed)
    }

    @Test
    fun downloadOpensTheInstallerForAnApkOfThisPackageAndSigner() {
        // The installed app and the downloaded archive both carry "0a0b", so the state leaves
        // Downloading as UpToDate, and the next started activity must be the package-installer
        // view intent.
        assertEquals(AppUpdater.State.UpToDate, downloadSigned(by = "0a0b"))
        val installer = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun downloadIsRejectedWhenTheSignerDiffers() {
        // When the signers differ, the result is Failed and no activity is started at all.
        assertTrue(downloadSigned(by = "0c0d") is AppUpdater.State.Failed)
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }

    /**
     * Signs the installed app with 0a0b and the APK that DownloadManager "downloads" with [by], starts the
     * download, checks the request's URL, completes it and waits (up to 10 s) for AppUpdater's 1 s polling.
     */
    private fun downloadSigned(by: String): AppUpdater.State {
        val pm = shadowOf(context.packageManager)
        // This edits the package manager's own record of this app, so the signingInfo that
        // AppUpdater compares against is the one set here.
        pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signingInfo("0a0b")
        // The path must match the file AppUpdater downloads to, because setPackageArchiveInfo
        // matches archive info by path.
        val target = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "routine-agent-update.apk")
        // The archive reports this app's package name, so the signer is the only thing that
        // differs between the two download tests.
        pm.setPackageArchiveInfo(target.path, PackageInfo().apply { packageName = context.packageName; signingInfo = signingInfo(by) })

        AppUpdater.downloadAndInstall(context)
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // requestCount - 1 picks the most recent request, which is the one downloadAndInstall just
        // enqueued.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse(server.url), request.uri)
        // Setting the status to successful is what completes the download for AppUpdater's
        // polling.
        request.status = DownloadManager.STATUS_SUCCESSFUL

        // 100 rounds of 100 ms give the 10 s ceiling. Each round idles the main looper so posted
        // work runs, and the loop returns as soon as the state leaves Downloading.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (AppUpdater.state.value != AppUpdater.State.Downloading) return AppUpdater.state.value
            Thread.sleep(100)
        }
        // If the state is still Downloading at the ceiling, it is returned as is and the caller's
        // assertion fails.
        return AppUpdater.state.value
    }

    /**
     * A plain SigningInfo cannot be given signatures, so the shadow sets them. Signature(String)
     * takes its argument as hex text.
     */
    private fun signingInfo(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
}
