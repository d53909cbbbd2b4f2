/*
 * Decides whether a newer APK has been published and, on request, downloads, verifies and hands it
 * to the system installer. check issues a HEAD request for the ETag and compares it with a
 * baseline kept in private preferences, keyed to an install stamp so that each reinstall or update
 * resets the baseline. downloadAndInstall enqueues a DownloadManager job, then polls it from a
 * process-wide coroutine scope. It checks that the APK's package and signer match the installed
 * app before opening the installer. Both paths publish progress through the shared state flow and
 * PipelineBus events.
 */
package com.weltaro.routine.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.weltaro.routine.BuildConfig
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.pipeline.PipelineBus.Stage
import com.weltaro.routine.pipeline.PipelineBus.Status
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 배포된 APK 와 현재 설치본을 비교해 새 버전이 배포됐는지 판정하고,
 * 다운로드와 설치 화면 열기를 돕는다.
 *
 * 판정: 리모트 APK 의 ETag 가 설치 시점에 저장해 둔 baseline ETag 와 다르면
 * 새 버전 배포됨. 설치 stamp(설치 시각 + 버전 코드)가 바뀐 경우에는
 * baseline 을 현재 리모트 ETag 로 새로 기록한다.
 */
object AppUpdater {

    /**
     * Unknown is the initial value and is set again whenever check runs without a configured URL;
     * Failed keeps the reason text that fail also sends to the log and the bus.
     */
    sealed interface State {
        object Unknown : State
        object UpToDate : State
        object Available : State
        object Downloading : State
        data class Failed(val reason: String) : State
    }

    private const val TAG = "AppUpdater"
    private const val PREFS = "apk_update"
    private const val KEY_BASELINE_ETAG = "baseline_etag"
    private const val KEY_INSTALL_STAMP = "install_stamp"
    private const val DOWNLOAD_FILE = "routine-agent-update.apk"
    /**
     * Ten minutes; the poll loop advances in 1,000 ms steps, so it gives up after 600 polls.
     */
    private const val MAX_DOWNLOAD_WAIT_MS = 600_000L

    val downloadUrl: String
        get() = BuildConfig.UPDATE_APK_URL

    /**
     * A blank URL turns both check and downloadAndInstall into no-ops.
     */
    val configured: Boolean get() = downloadUrl.isNotBlank()

    /**
     * Written from the caller's coroutine in check and from the IO polling coroutine, so observers
     * may see updates arrive on either thread.
     */
    private val _state = MutableStateFlow<State>(State.Unknown)
    val state: StateFlow<State> = _state.asStateFlow()

    /** ETag 비교로 최신 여부를 계산한다. */
    suspend fun check(context: Context) {
        if (!configured) { _state.value = State.Unknown; return }
        // Null covers every failure: an exception, a non-200 response or a missing ETag header.
        val remote = withContext(Dispatchers.IO) { fetchEtag(downloadUrl) }
        if (remote == null) {
            _state.value = State.Failed("배포 서버에 연결하지 못함")
            PipelineBus.emit(Stage.SYSTEM, Status.WARN, "업데이트 확인 실패", "배포 URL 에 접근하지 못했습니다")
            return
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stamp = installStamp(context)
        // Also true on first run when no stamp is stored. Whatever ETag the server holds right now
        // becomes the baseline, so only a later change to the published APK reports Available.
        if (prefs.getString(KEY_INSTALL_STAMP, null) != stamp) {
            // 방금 설치된 빌드 — baseline 을 현재 리모트 ETag 로 새로 기록한다.
            prefs.edit()
                .putString(KEY_INSTALL_STAMP, stamp)
                .putString(KEY_BASELINE_ETAG, remote)
                .apply()
            _state.value = State.UpToDate
            return
        }
        val baseline = prefs.getString(KEY_BASELINE_ETAG, null)
        _state.value = when {
            // Reached only if a stamp is stored without a baseline; that case is treated as
            // current.
            baseline == null -> State.UpToDate
            remote != baseline -> State.Available
            else -> State.UpToDate
        }
        // Only Available emits an event; an up-to-date result stays silent.
        if (_state.value == State.Available) {
            PipelineBus.emit(Stage.SYSTEM, Status.OK, "새 버전 있음", "배포된 APK 가 설치본과 다릅니다")
        }
    }

    /** DownloadManager 로 받아 ACTION_VIEW 로 설치 화면을 연다. */
    fun downloadAndInstall(context: Context) {
        if (!configured) return
        // Application context is kept because the polling coroutine outlives the caller.
        val app = context.applicationContext
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // 이전 다운로드 잔재 제거
        runCatching {
            // Clears the fixed file name so the later signer check reads this download, not a
            // leftover.
            downloadedApk(app)?.delete()
        }
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("Routine Agent 업데이트")
            .setDescription("새 버전 APK 다운로드 중")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, DOWNLOAD_FILE)
        // The same id drives the status query, getUriForDownloadedFile and the timeout removal.
        val downloadId = manager.enqueue(request)
        _state.value = State.Downloading
        PipelineBus.emit(Stage.SYSTEM, Status.START, "업데이트 다운로드 시작", DOWNLOAD_FILE)
        // 앱 스코프에서 다운로드 완료를 폴링한다.
        scope.launch {
            var waited = 0L
            while (waited < MAX_DOWNLOAD_WAIT_MS) {
                delay(1_000)
                waited += 1_000
                // A null cursor gives a null status and polling continues; an empty cursor,
                // meaning the job no longer exists, counts as failed. Pending, running and paused
                // statuses match no branch and keep the loop going.
                val status = manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { c ->
                    if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    else DownloadManager.STATUS_FAILED
                }
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        val apk = downloadedApk(app)
                        // The file is deleted when it fails verification, so a mismatched APK is
                        // not left on disk.
                        if (apk == null || !matchesInstalledSigner(app, apk)) {
                            runCatching { apk?.delete() }
                            fail("다운로드한 APK 의 패키지 또는 서명이 설치본과 다름")
                            return@launch
                        }
                        // A content URI; FLAG_GRANT_READ_URI_PERMISSION below lets the installer
                        // activity read it.
                        val uri = manager.getUriForDownloadedFile(downloadId)
                        if (uri != null) {
                            PipelineBus.emit(Stage.SYSTEM, Status.OK, "업데이트 다운로드 완료", "설치 화면을 엽니다")
                            val install = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            app.startActivity(install)
                            // Set once the installer screen is launched; whether the user finishes
                            // installing is not tracked here.
                            _state.value = State.UpToDate
                        } else {
                            fail("다운로드는 끝났지만 파일 경로를 받지 못함")
                        }
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> { fail("다운로드 실패"); return@launch }
                }
            }
            // Removing the job stops DownloadManager from continuing after the wait expires.
            runCatching { manager.remove(downloadId) }
            fail("다운로드가 10분 안에 끝나지 않음")
        }
    }

    /**
     * SupervisorJob keeps one failed polling coroutine from cancelling the scope for later
     * downloads; the scope itself is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun fail(reason: String) {
        Log.w(TAG, reason)
        _state.value = State.Failed(reason)
        PipelineBus.emit(Stage.SYSTEM, Status.FAIL, "업데이트 실패", reason)
    }

    /**
     * HEAD avoids fetching the body; each 8-second timeout bounds one phase of the request.
     * disconnect runs in finally even when reading the response throws.
     */
    private fun fetchEtag(url: String): String? {
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection)
            try {
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.getHeaderField("etag") else null
            } finally {
                conn.disconnect()
            }
        }.onFailure { Log.w(TAG, "update check failed: ${it.message}") }.getOrNull()
    }

    /**
     * Null when app-specific external storage is unavailable.
     */
    private fun downloadedApk(context: Context): File? =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { File(it, DOWNLOAD_FILE) }

    /**
     * Requires a parsable archive, the same package name, signing info on both sides and a
     * non-empty installed signer set. It accepts an identical signer set, or a single-signer
     * archive whose certificate history contains any current signer. Any exception yields false.
     */
    private fun matchesInstalledSigner(context: Context, apk: File): Boolean = runCatching {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return@runCatching false
        if (archive.packageName != context.packageName) return@runCatching false
        val archived = archive.signingInfo ?: return@runCatching false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            ?: return@runCatching false
        val current = installed.apkContentsSigners.toSet()
        current.isNotEmpty() && (
            archived.apkContentsSigners.toSet() == current ||
                (!archived.hasMultipleSigners() && archived.signingCertificateHistory.orEmpty().any { it in current })
            )
    }.getOrDefault(false)

    /**
     * For example, lastUpdateTime 123 and version code 7 give "123:7". The stamp changes on every
     * install or update, even when the version code stays the same.
     */
    private fun installStamp(context: Context): String =
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).let { "${it.lastUpdateTime}:${it.longVersionCode}" }
}
