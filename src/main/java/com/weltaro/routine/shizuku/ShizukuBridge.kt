/*
 * Checks whether the Shizuku service can be used and runs shell commands through it. refresh tests
 * three things in order: whether a manager package is installed, whether the binder answers, and
 * whether permission is granted. It stores the result in a StateFlow. exec only reads that stored
 * status, so refresh must run, and report READY, before any command actually runs.
 * requestPermission and addPermissionListener both use the same request code.
 */
package com.weltaro.routine.shizuku

import android.content.pm.PackageManager
import android.util.Log
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Tracks Shizuku availability and runs shell commands through the
 * Shizuku manager's newProcess primitive (sh-wrapped).
 */
object ShizukuBridge {

    private const val TAG = "ShizukuBridge"
    /**
     * The permission listener ignores any result that carries a different request code.
     */
    private const val PERMISSION_REQUEST_CODE = 7301

    private val managerPackages = listOf(
        "moe.shizuku.privileged.api",
        "rikka.shizuku.privileged.api",
    )

    enum class Status { NOT_INSTALLED, NOT_RUNNING, NOT_AUTHORIZED, READY }

    /**
     * The status stays NOT_INSTALLED until refresh is first called.
     */
    private val _status = MutableStateFlow(Status.NOT_INSTALLED)
    val status: StateFlow<Status> = _status.asStateFlow()

    data class Result(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
    ) {
        // Failures inside exec report exit code -1, so those results are never ok.
        val ok get() = exitCode == 0
        /** Trimmed stdout on success, otherwise stderr (or stdout when stderr is blank). */
        val output get() = if (ok) stdout.trim() else (stderr.ifBlank { stdout }).trim()
    }

    fun refresh(packageManager: PackageManager): Status {
        // getPackageInfo throws when a package is missing, and runCatching turns that into
        // failure. The manager counts as installed if either package name resolves.
        val installed = managerPackages.any { pkg ->
            runCatching { packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }
        if (!installed) {
            _status.value = Status.NOT_INSTALLED
            return _status.value
        }
        // Each failed stage stores its status and returns at once, so later checks run only after
        // the earlier ones pass. An exception from pingBinder counts as not running.
        val pingOk = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        if (!pingOk) {
            _status.value = Status.NOT_RUNNING
            return _status.value
        }
        // An exception here is treated as PERMISSION_DENIED, which leads to NOT_AUTHORIZED.
        val perm = runCatching { Shizuku.checkSelfPermission() }
            .getOrDefault(PackageManager.PERMISSION_DENIED)
        val next = if (perm == PackageManager.PERMISSION_GRANTED) Status.READY else Status.NOT_AUTHORIZED
        _status.value = next
        return next
    }

    fun requestPermission() {
        runCatching {
            // The rationale is only logged, and the request is still sent.
            if (Shizuku.shouldShowRequestPermissionRationale()) {
                Log.i(TAG, "user previously denied Shizuku access")
            }
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
        }.onFailure { Log.w(TAG, "requestPermission failed: ${it.message}") }
    }

    fun addPermissionListener(onResult: (granted: Boolean) -> Unit) {
        runCatching {
            // Failure to register the listener is swallowed, so onResult is then never called.
            Shizuku.addRequestPermissionResultListener { code, grant ->
                if (code == PERMISSION_REQUEST_CODE) {
                    onResult(grant == PackageManager.PERMISSION_GRANTED)
                }
            }
        }
    }

    fun describe(status: Status): String = when (status) {
        Status.NOT_INSTALLED -> "권한도우미 미설치"
        Status.NOT_RUNNING -> "권한도우미 설치됨 — 서비스가 실행 중이 아님"
        Status.NOT_AUTHORIZED -> "권한도우미 실행 중 — 이 앱에 권한이 없음"
        Status.READY -> "권한 도우미 준비됨"
    }

    /**
     * Run a single shell command through Shizuku. The command goes through `sh -c`,
     * so pipelines and quoting are handled by the shell.
     */
    suspend fun exec(command: String): Result = withContext(Dispatchers.IO) {
        // The stored status is not checked again here. For example, NOT_RUNNING returns -1 with
        // the describe text as stderr, so output shows that text.
        if (_status.value != Status.READY) {
            return@withContext Result(-1, "", describe(_status.value))
        }
        runCatching {
            // newProcess is looked up by reflection and made accessible before it is invoked
            // statically.
            val method = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java,
            ).apply { isAccessible = true }
            val process = method.invoke(
                null,
                arrayOf("sh", "-c", command),
                null as Array<String>?,
                null as String?,
            ) as Process
            // stderr is drained on its own thread while stdout is read to end, so neither pipe can
            // fill and block the child; waitFor follows, after both streams are drained.
            var stderr = ""
            val errReader = thread { stderr = process.errorStream.bufferedReader().readText() }
            val stdout = process.inputStream.bufferedReader().readText()
            errReader.join()
            val exit = process.waitFor()
            Result(exit, stdout, stderr)
        }.getOrElse { e ->
            Log.w(TAG, "exec failed: ${e.message}")
            // Any failure, whether reflection, the cast or stream reading, becomes exit code -1
            // with the message in stderr.
            Result(-1, "", "실행 실패: ${e.message}")
        }
    }
}
