/*
 * Runs a local OpenAI-style HTTP proxy on loopback using Ktor's CIO engine, and provides request
 * helpers for its route handlers. start builds and launches the server under a lock, records it
 * and sets the isRunning flow. stop tears the server down under the same lock and clears that
 * state even when shutdown throws. proxyModule installs JSON negotiation and three routes. The
 * models and chat routes receive this instance so they can call authorized, errorBody and the
 * body-parsing helpers, which return a default instead of throwing on malformed JSON.
 */
package com.rainy.token.data.proxy

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * 基于 Ktor CIO 的本地 OpenAI 兼容代理，仅监听 127.0.0.1。
 * - GET /health
 * - GET /v1/models
 * - POST /v1/chat/completions
 */
@Singleton
class KtorLocalProxyServer @Inject constructor(
  private val sub2ApiChatProxy: Sub2ApiChatProxy,
  private val workBuddyChatProxy: WorkBuddyChatProxy,
  private val traeChatProxy: TraeChatProxy,
  private val providerRouter: ProviderRouter,
  private val accountPool: AccountPool,
) : LocalProxyServer {

  /**
   * Written only inside the lock; volatile so reads outside it see the latest server.
   */
  @Volatile private var server: EmbeddedServer<*, *>? = null
  /**
   * Serializes start and stop so two concurrent starts cannot both pass the running check and bind
   * the port twice.
   */
  private val lock = Any()
  private val _isRunning = MutableStateFlow(false)
  override val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

  override fun start(config: ProxyServerConfig): Result<Unit> {
    synchronized(lock) {
      // When already running, start succeeds without applying the new config, so a port or key
      // change needs stop first.
      if (_isRunning.value) return Result.success(Unit)
      return try {
        val s = embeddedServer(CIO, port = config.port, host = "127.0.0.1") {
          proxyModule(
            apiKey = config.apiKey.orEmpty(),
            sub2Api = sub2ApiChatProxy,
            workBuddy = workBuddyChatProxy,
            trae = traeChatProxy,
            router = providerRouter,
            pool = accountPool,
          )
        }
        // Returns without blocking; a failure such as a taken port throws here, before the running
        // flag is set.
        s.start(wait = false)
        server = s
        _isRunning.value = true
        Result.success(Unit)
      } catch (e: Throwable) {
        // Resetting on failure lets a later start retry cleanly.
        server = null
        _isRunning.value = false
        Result.failure(e)
      }
    }
  }

  override fun stop() {
    synchronized(lock) {
      try {
        // Shutdown gets a 500 ms grace period and a 2000 ms hard limit; its errors are swallowed
        // so the state below is always reset.
        server?.stop(gracePeriodMillis = 500, timeoutMillis = 2000)
      } catch (_: Throwable) {
      }
      server = null
      _isRunning.value = false
    }
  }

  private fun Application.proxyModule(
    apiKey: String,
    sub2Api: Sub2ApiChatProxy,
    workBuddy: WorkBuddyChatProxy,
    trae: TraeChatProxy,
    router: ProviderRouter,
    pool: AccountPool,
  ) {
    // Lets respond serialize plain maps, such as the health status and errorBody results.
    install(ContentNegotiation) { json() }

    routing {
      get("/health") {
        call.respond(mapOf("status" to "ok"))
      }

      get("/v1/models") {
        modelsRoute(
          this@KtorLocalProxyServer,
          apiKey,
          sub2Api,
        )
      }

      post("/v1/chat/completions") {
        // A new handler is built per request, with this instance passed in for the shared helpers.
        ChatRouteHandler(
          this@KtorLocalProxyServer,
          apiKey,
          router,
          pool,
          workBuddy,
          trae,
          sub2Api,
        ).handle(this)
      }
    }
  }

  internal fun authorized(call: ApplicationCall, apiKey: String?): Boolean {
    // A null or blank key disables auth, so every request is accepted.
    if (apiKey.isNullOrBlank()) return true
    val header = call.request.headers[HttpHeaders.Authorization] ?: return false
    val expected = "Bearer $apiKey"
    // Only outer whitespace is tolerated; with key k, "bearer k" fails because the scheme is
    // compared case-sensitively.
    return header.trim() == expected
  }

  internal fun errorBody(message: String): Map<String, Any> =
    mapOf("error" to mapOf("message" to message, "type" to "invalid_request_error"))

  /**
   * An unparseable raw value falls back to application/json.
   */
  internal fun contentTypeOf(raw: String): ContentType =
    runCatching { ContentType.parse(raw) }.getOrElse { ContentType.Application.Json }

  internal fun extractStream(body: String): Boolean =
    runCatching {
      // Only a "stream" value whose content is exactly "true" yields true; "TRUE", 1, a missing
      // field or invalid JSON give false.
      val json = Json.parseToJsonElement(body)
      (json as? JsonObject)?.get("stream")?.let { (it as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() }
    }.getOrNull() ?: false

  /**
   * 剥离 model 名的提供方前缀；剥离后为空则保留原值。
   */
  internal fun stripModelPrefix(model: String): String {
    val trimmed = model.trim()
    val lower = trimmed.lowercase()
    // Longer prefixes precede shorter ones sharing a start, so "WorkBuddy-CN-gpt-4" matches
    // "workbuddy-cn-" and becomes "gpt-4", not "CN-gpt-4".
    for (prefix in listOf("wbcn-", "workbuddy-cn-", "codebuddy-", "wbintl-", "workbuddy-intl-", "workbuddy-", "traeintl-", "trae-intl-", "traecn-", "trae-cn-", "trae-", "sub2api-", "openai-")) {
      if (lower.startsWith(prefix)) {
        val stripped = trimmed.substring(prefix.length)
        // A bare "trae-" would strip to blank, so the trimmed original is returned.
        return stripped.ifBlank { trimmed }
      }
    }
    return trimmed
  }

  internal fun rewriteModelBody(body: String, newModel: String): String =
    try {
      val json = Json.parseToJsonElement(body)
      val obj = json as? JsonObject
      // Non-object bodies pass through; an existing model key is replaced in place, and none is
      // added if absent.
      if (obj == null) body
      else buildJsonObject {
        obj.forEach { (k, v) ->
          if (k == "model") put(k, JsonPrimitive(newModel)) else put(k, v)
        }
      }.toString()
    } catch (_: Throwable) {
      body
    }

  internal fun extractModel(body: String): String =
    runCatching {
      // Missing, non-primitive or unparseable yields ""; a JSON null yields the text "null".
      val json = Json.parseToJsonElement(body)
      (json as? JsonObject)?.get("model")?.let { (it as? JsonPrimitive)?.content }
    }.getOrNull() ?: ""

  internal fun extractUser(body: String): String? =
    runCatching {
      // Same lookup as extractModel, but a missing or unparseable user gives null.
      val json = Json.parseToJsonElement(body)
      (json as? JsonObject)?.get("user")?.let { (it as? JsonPrimitive)?.content }
    }.getOrNull()

  companion object {
    // 10 × 1024 × 1024 = 10,485,760 bytes.
    internal const val MAX_REQUEST_BYTES = 10 * 1024 * 1024
  }
}
