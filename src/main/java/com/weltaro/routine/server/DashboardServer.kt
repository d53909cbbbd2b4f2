package com.weltaro.routine.server

import com.weltaro.routine.RoutineEngine
import com.weltaro.routine.pipeline.PipelineBus
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.serialization.builtins.ListSerializer

/**
 * The web dashboard: GET /api/state (the engine's state), GET /api/events (the pipeline events)
 * and GET / (a page that shows both and refreshes them). host null listens on every interface.
 */
class DashboardServer(
    private val engine: RoutineEngine,
    private val port: Int = DEFAULT_PORT,
    private val host: String? = null,
) {
    private var server: NanoHTTPD? = null

    val running: Boolean get() = server?.isAlive == true

    /** Where a browser on the same network reaches the dashboard. */
    val address: String
        get() = "http://${host ?: lanAddress()}:${server?.listeningPort?.takeIf { it > 0 } ?: port}"

    fun start() {
        if (running) return
        server = object : NanoHTTPD(host, port) {
            override fun serve(session: IHTTPSession): Response = respond(session.uri)
        }.also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    private fun respond(uri: String): NanoHTTPD.Response = when (uri) {
        "/api/state" -> json(engine.encodeState().toString())
        "/api/events" -> json(PipelineBus.json.encodeToString(
            ListSerializer(PipelineBus.Event.serializer()), PipelineBus.replayCache()))
        "/" -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", PAGE)
        else -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found")
    }

    private fun json(body: String) =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body)

    private fun lanAddress(): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull() ?: "127.0.0.1"

    companion object {
        const val DEFAULT_PORT = 8787

        private val PAGE = """
            <!doctype html>
            <html lang="ko"><head><meta charset="utf-8"><title>Routine Agent</title>
            <style>body{font-family:sans-serif;margin:24px;background:#f5f5f5;color:#1b1b1b}
            pre,table{background:#fff;padding:12px;border-radius:12px}td{padding:2px 8px;vertical-align:top}</style>
            </head><body>
            <h1>Routine Agent 파이프라인</h1>
            <h2>상태</h2><pre id="state"></pre>
            <h2>이벤트</h2><table id="events"></table>
            <script>
            function esc(s){return String(s).replace(/[&<>]/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;'}[c]})}
            async function refresh(){
              document.getElementById('state').textContent=JSON.stringify(await (await fetch('/api/state')).json(),null,2);
              var rows=(await (await fetch('/api/events')).json()).map(function(e){
                return '<tr><td>'+e.seq+'</td><td>'+e.stage+'</td><td>'+e.status+'</td><td>'+esc(e.title)+'</td><td>'+esc(e.detail)+'</td></tr>'});
              document.getElementById('events').innerHTML=rows.join('');
            }
            refresh();setInterval(refresh,2000);
            </script></body></html>
        """.trimIndent()
    }
}
