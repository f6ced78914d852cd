/*
 * STAND-IN FOR THE HOHO BACKEND — not part of the app.
 *
 * The real backend (the REST API under `…/v1/` that core/api/HohoApi.kt calls) can't be had here, so
 * this folder serves every HohoApi endpoint from memory: accounts and families, invitations,
 * enrolment, the child-device calls and the guardian screens' calls. Every answer is computed from
 * what was sent to it; nothing survives a restart. It is compiled with the test sources and uses
 * only the JDK's HTTP server and kotlinx.serialization's JSON elements.
 *
 * Start it on a port of this machine (blocks until killed; two runs, because in one run with the
 * compile phases -Dexec.args would also reach the build's own exec step):
 *   mvn -q test-compile && mvn -q exec:java -Dexec.args=8080
 * then point the app's server address at http://<this machine>:8080/v1/ .
 * In a test: `val url = StubBackend().start()` … `stop()`.
 *
 * This file: the HTTP side and main(); StubState.kt holds the data and endpoints, StubJson.kt the JSON helpers.
 */
package app.hoho.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The in-memory backend; [accessTokenTtlSeconds] is the `expires_in` of guardian access tokens. */
class StubBackend(val accessTokenTtlSeconds: Long = 3600) {
    private val state = StubState(accessTokenTtlSeconds)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the base URL, `http://127.0.0.1:<port>/v1/`. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = threads
        s.createContext("/v1/") { ex ->
            try { answer(ex) } finally { ex.close() }
        }
        s.start()
        server = s
        pool = threads
        return "http://127.0.0.1:${s.address.port}/v1/"
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Makes every guardian access token issued so far expired (refresh tokens stay valid). */
    fun expireAccessTokens() = state.expireAccessTokens()

    private fun answer(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
        val call = Call(
            method = ex.requestMethod.uppercase(),
            path = ex.requestURI.rawPath.removePrefix("/v1/").split('/').filter { it.isNotEmpty() }.map(::decode),
            query = query,
            body = ex.requestBody.readBytes().decodeToString(),
            bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim(),
            baseUrl = "http://${ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"}/v1/",
        )
        val reply = state.handle(call)
        if (reply.body == null) {
            ex.sendResponseHeaders(reply.status, -1)
            return
        }
        val bytes = reply.body.toString().encodeToByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
}

/** Starts the stand-in on port args[0] (8080 by default) and blocks. */
fun main(args: Array<String>) {
    val url = StubBackend().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Hoho backend stand-in listening on $url")
    Thread.currentThread().join()
}
