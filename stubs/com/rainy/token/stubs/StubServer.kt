// Stand-in for the remote services the app calls (Sub2API panels, WorkBuddy, Trae, DeepSeek, OpenCode Go,
// CommandCode Go, Ollama, Codex/OpenAI auth, the update feed). One in-process HTTP server on 127.0.0.1;
// each service's endpoints live in their own StubService, answering from state that the test or run seeds.
package com.rainy.token.stubs

import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One remote service: answers the requests meant for its hosts, or returns null to pass. */
fun interface StubService {
    /** [host] is the host the app called (from X-Original-Host, else the stub's own). */
    fun handle(host: String, request: RecordedRequest): MockResponse?
}

class StubServer(private val services: List<StubService>) {
    private val server = MockWebServer()

    fun start(): StubServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.getHeader(ORIGINAL_HOST) ?: server.hostName
                return services.firstNotNullOfOrNull { it.handle(host, request) }
                    ?: MockResponse().setResponseCode(404).setBody("""{"error":"no stub for $host ${request.path}"}""")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun shutdown() = server.shutdown()

    /** Base URL of the stub itself, for services whose address is a setting (Sub2API). */
    val baseUrl: String get() = "http://${server.hostName}:${server.port}"

    /** A client that sends every request to this server, keeping the called host in X-Original-Host. */
    fun client(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val original = chain.request()
            val local = original.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            val request = if (original.url.host == server.hostName && original.url.port == server.port) original
            else original.newBuilder().url(local).header(ORIGINAL_HOST, original.url.host).build()
            chain.proceed(request)
        }
        .build()

    companion object {
        const val ORIGINAL_HOST = "X-Original-Host"
    }
}

/** JSON response helper shared by the stub services. */
fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
