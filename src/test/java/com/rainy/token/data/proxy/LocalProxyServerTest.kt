/*
 * Runs LocalProxyServer end to end over real HTTP. setUp clears credentials, seeds the Sub2API,
 * Trae and WorkBuddy stubs with matching saved credentials, and starts the proxy on a free port
 * with a bearer key; tearDown stops it. Requests go out through a separate plain OkHttpClient
 * straight to the proxy, while the proxy's injected client reaches the stubs. The tests cover
 * health and auth, prefix routing with account rotation and conversation stickiness, streaming,
 * the Sub2API fallback, and error statuses.
 */
package com.rainy.token.data.proxy

import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.Sub2ApiStub
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.WorkBuddyStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.net.ServerSocket
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class LocalProxyServerTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var proxy: LocalProxyServer
    @Inject lateinit var credentials: CredentialRepository

    /**
     * A plain client, not the stub-routed one, so requests reach the proxy's own port.
     */
    private val client = OkHttpClient()
    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed and the number is handed
     * to the proxy.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val key = "sk-local"

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
        Stubs.trae.reset()
        Stubs.workBuddy.reset()
        Stubs.sub2Api.reset()
        Stubs.sub2Api.users += Sub2ApiStub.User("a@b.c", "pw")
        Stubs.sub2Api.models += "gpt-4o"
        Stubs.trae.accounts += TraeStub.Account("jwt-1")
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1")
        // The second Trae account is unknown upstream, so its replies are the stub's 401.
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-1"))
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-2"))
        credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1"))
        // addKey returns the stub's key record. Its key string becomes the credential's apiKey,
        // next to the stub server's base URL.
        val sub2Key = Stubs.sub2Api.addKey("a@b.c", "proxy").key
        credentials.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, Stubs.server.baseUrl, "a@b.c", "pw", apiKey = sub2Key))
        // start returns a Result, and the whole fixture depends on it succeeding.
        assertTrue(proxy.start(ProxyServerConfig(port, key)).isSuccess)
    }

    @After
    fun tearDown() {
        proxy.stop()
        // isRunning is read as a value, and it must be false right after stop.
        assertFalse(proxy.isRunning.value)
    }

    /**
     * auth defaults to the proxy key, and null sends no Authorization header. A body makes the
     * call a POST, otherwise it is a GET. The result is the status code paired with the body text.
     */
    private fun call(path: String, body: String? = null, auth: String? = key, conversation: String? = null): Pair<Int, String> {
        val request = Request.Builder().url("http://127.0.0.1:$port$path").apply {
            auth?.let { header("Authorization", "Bearer $it") }
            conversation?.let { header("X-Conversation-Id", it) }
            body?.let { post(it.toRequestBody("application/json".toMediaType())) }
        }.build()
        return client.newCall(request).execute().use { it.code to it.body!!.string() }
    }

    private fun chat(model: String, stream: Boolean = false) =
        """{"model":"$model","stream":$stream,"messages":[{"role":"user","content":"hi there"}]}"""

    @Test
    fun healthModelsAndAuth() {
        assertTrue(proxy.isRunning.value)
        // /health answers without any key, with this exact body.
        assertEquals(200 to """{"status":"ok"}""", call("/health", auth = null))
        val (code, models) = call("/v1/models")
        assertEquals(200, code)
        assertTrue(models, models.contains("\"id\":\"gpt-4o\""))
        // With no header, and at 369 with a wrong key, the proxy answers 401 before routing.
        assertEquals(401, call("/v1/models", auth = null).first)
        assertEquals(401, call("/v1/chat/completions", chat("trae-glm-5"), auth = "wrong").first)
        // A second start while running keeps the first config.
        assertTrue(proxy.start(ProxyServerConfig(port, null)).isSuccess)
        // Still 401 without a key, which shows the second start kept the original key rather than
        // the null one.
        assertEquals(401, call("/v1/models", auth = null).first)
    }

    @Test
    fun chatIsRoutedByPrefixThroughThePool() {
        // The "trae-cn-" prefix is stripped, so upstream sees model "glm-5", and the stub's reply
        // echoes the user message.
        val (code, reply) = call("/v1/chat/completions", chat("trae-cn-glm-5"))
        assertEquals(200, code)
        assertTrue(reply, reply.contains("\"model\":\"glm-5\"") && reply.contains("echo: hi there"))
        // Round robin over the two Trae accounts, then one conversation sticks to its account.
        assertEquals(401, call("/v1/chat/completions", chat("trae-glm-5")).first)
        assertEquals(200, call("/v1/chat/completions", chat("trae-glm-5"), conversation = "c1").first)
        assertEquals(200, call("/v1/chat/completions", chat("trae-glm-5"), conversation = "c1").first)

        // The "wbcn-" prefix routes to WorkBuddy, and upstream sees model "hy9".
        val (streamCode, sse) = call("/v1/chat/completions", chat("wbcn-hy9", stream = true))
        assertEquals(200, streamCode)
        val frames = sse.lines().filter { it.startsWith("data:") }
        // Only lines starting with "data:" are counted: four frames in total, with the model in
        // the first and the [DONE] marker last.
        assertEquals(4, frames.size)
        assertTrue(frames.first().contains("\"model\":\"hy9\""))
        assertEquals("data: [DONE]", frames.last())

        // Models without a known prefix go to Sub2API, plain and streamed.
        assertTrue(call("/v1/chat/completions", chat("gpt-4o")).second.contains("\"model\":\"gpt-4o\""))
        // A streamed reply ends with the [DONE] frame followed by the blank line that closes an
        // SSE event.
        assertTrue(call("/v1/chat/completions", chat("gpt-4o", stream = true)).second.endsWith("data: [DONE]\n\n"))
    }

    @Test
    fun unconfiguredRouteAndOversizeBody() {
        // No Sub2API account: models and the fallback chat route are not configured.
        runBlocking { credentials.remove(ServiceType.SUB2API) }
        // Without a Sub2API credential, both the model list and the fallback chat route answer
        // 400.
        assertEquals(400, call("/v1/models").first)
        val (code, reply) = call("/v1/chat/completions", chat("gpt-4o"))
        assertEquals(400, code)
        assertTrue(reply.contains("未配置"))
        // The body is one byte over 10 MiB (10 × 1024 × 1024 = 10,485,760) and not JSON. The
        // answer is 413 rather than 400, so the size check happens first.
        assertEquals(413, call("/v1/chat/completions", "x".repeat(10485761)).first)
    }
}
