// Shared by the stand-ins in stubs/: a NanoHTTPD server on 127.0.0.1 that hands each request to respond.
package com.weltaro.routine.stubs

import fi.iki.elonen.NanoHTTPD

abstract class LoopbackServer(private val port: Int) {
    private var server: NanoHTTPD? = null

    /** http://127.0.0.1:<port>, with the port the server got once it is started. */
    val origin: String get() = "http://127.0.0.1:${server?.listeningPort ?: port}"

    fun start() {
        if (server != null) return
        server = object : NanoHTTPD("127.0.0.1", port) {
            override fun serve(session: IHTTPSession): Response = respond(session)
        }.also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    protected abstract fun respond(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
