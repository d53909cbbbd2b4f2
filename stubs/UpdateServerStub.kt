// Stands in for the download server that update/AppUpdater.kt asks for its APK's ETag (HEAD) and that
// DownloadManager fetches the APK from (GET): it serves one file on 127.0.0.1 with an ETag of its current bytes.
package com.weltaro.routine.stubs

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest

class UpdateServerStub(
    val file: File,
    val path: String = "/routine-agent-latest.apk",
    port: Int = 0,
) : LoopbackServer(port) {
    val url: String get() = origin + path

    override fun respond(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val method = session.method
        if (method != NanoHTTPD.Method.GET && method != NanoHTTPD.Method.HEAD) return plain(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED, "method not allowed")
        // Read per request, so a replaced file gets a new ETag.
        val bytes = file.takeIf { session.uri == path && it.isFile }?.readBytes()
            ?: return plain(NanoHTTPD.Response.Status.NOT_FOUND, "not found")
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        // NanoHTTPD writes a fixed-length body even for HEAD, so HEAD gets an empty stream with the file's length.
        val data = if (method == NanoHTTPD.Method.HEAD) ByteArray(0) else bytes
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, APK_MIME, ByteArrayInputStream(data), bytes.size.toLong())
            .apply { addHeader("ETag", etag) }
    }

    private fun plain(status: NanoHTTPD.Response.Status, text: String) =
        NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, text)

    private companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}

/** Serves a file on 127.0.0.1: args = [file (routine-agent-latest.apk), port (8090)]. Stop it with Ctrl-C. */
fun main(args: Array<String>) {
    val stub = UpdateServerStub(File(args.getOrElse(0) { "routine-agent-latest.apk" }), port = args.getOrNull(1)?.toIntOrNull() ?: 8090)
    stub.start()
    println("update server stand-in: ${stub.url} serves ${stub.file.absolutePath}")
    Thread.currentThread().join()
}
