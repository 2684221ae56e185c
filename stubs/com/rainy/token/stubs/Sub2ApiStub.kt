// Stand-in for a self-hosted Sub2API panel: email/password(/TOTP) login, the account (auth/me), API keys,
// groups, redeem codes, usage stats and dashboard figures computed from the usage records it holds, public
// settings, and the OpenAI-compatible /v1/usage, /v1/models and /v1/chat/completions (plain and SSE).
// Sub2API's base URL is a credential setting, so the app calls this server directly (no X-Original-Host).
package com.rainy.token.stubs

import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class Sub2ApiStub : StubService {
    class User(val email: String, val password: String, val totp: String? = null, var balance: Double = 0.0)
    class Key(val id: Long, val email: String, var name: String, val key: String, var groupId: Long? = null, var status: String = "active")
    class Group(val id: Long, val name: String, val rateMultiplier: Double = 1.0)

    /** One request billed to key [keyId] at local time [time]. */
    class Record(val keyId: Long, val model: String, val time: LocalDateTime, val inputTokens: Long, val outputTokens: Long, val cost: Double)

    val users = mutableListOf<User>()
    val keys = mutableListOf<Key>()
    val groups = mutableListOf<Group>()
    val records = mutableListOf<Record>()
    /** Unused redeem codes and the balance each adds. */
    val redeemCodes = mutableMapOf<String, Double>()
    /** Panel tokens handed out by login → user email; removing one expires that session. */
    val tokens = mutableMapOf<String, String>()
    val models = mutableListOf<String>()
    var siteName = "Stub Panel"
    private var nextId = 100L

    fun reset() = synchronized(this) {
        users.clear(); keys.clear(); groups.clear(); records.clear(); redeemCodes.clear(); tokens.clear(); models.clear()
    }

    /** Adds a key of [email] and returns it. */
    fun addKey(email: String, name: String, groupId: Long? = null): Key = synchronized(this) {
        val id = nextId++
        Key(id, email, name, "sk-stub-$id", groupId).also { keys += it }
    }

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (request.getHeader(StubServer.ORIGINAL_HOST) != null) return null
        return synchronized(this) { answer(request, request.requestUrl!!, request.body.readUtf8()) }
    }

    private fun answer(request: RecordedRequest, url: HttpUrl, body: String): MockResponse {
        val path = url.encodedPath
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val apiKey = keys.firstOrNull { it.key == bearer }
        val panelUser = tokens[bearer]?.let { email -> users.firstOrNull { it.email == email } }
        val input = body.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject }
        when (path) {
            "/api/v1/public/settings" -> return ok(buildJsonObject { put("site_name", siteName); put("logo", "/logo.png") })
            "/api/v1/auth/login" -> {
                // A TOTP code passes only when it equals the fixed stored string, at any time,
                // unlike RFC 6238 TOTP, whose valid code changes with each time step.
                val user = users.firstOrNull { it.email == input.str("email") && it.password == input.str("password") }
                    ?.takeIf { it.totp == null || it.totp == input.str("totp_code") }
                    ?: return fail(401, "invalid email, password or TOTP code")
                val token = "jwt-${nextId++}"
                tokens[token] = user.email
                return ok(buildJsonObject { put("access_token", token) })
            }
            "/v1/usage", "/api/v1/usage" -> {
                apiKey ?: return fail(401, "invalid api key")
                val rs = selected(url, listOf(apiKey.id))
                return ok(buildJsonObject {
                    put("balance", users.first { it.email == apiKey.email }.balance)
                    put("unit", "USD")
                    put("isValid", true)
                    put("usage", buildJsonObject { put("total", buildJsonObject { put("cost", rs.sumOf { it.cost }) }) })
                    put("model_stats", grouped("model", rs) { it.model })
                    put("daily_usage", grouped("date", rs) { it.time.toLocalDate().toString() })
                })
            }
            "/v1/models" -> {
                apiKey ?: panelUser ?: return fail(401, "unauthorized")
                return json(buildJsonObject {
                    put("object", "list")
                    // Each model entry has only id and object, unlike OpenAI's model list, whose
                    // entries also carry created and owned_by.
                    put("data", buildJsonArray { models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } })
                }.toString())
            }
            "/v1/chat/completions" -> {
                apiKey ?: panelUser ?: return fail(401, "unauthorized")
                return chat(input!!)
            }
        }
        // The rest is the panel API, signed in with a login token.
        val user = panelUser ?: return fail(401, "token expired")
        val own = keys.filter { it.email == user.email }
        val keyId = path.removePrefix("/api/v1/keys/").toLongOrNull()
        return when {
            path == "/api/v1/auth/me" -> ok(buildJsonObject { put("email", user.email); put("balance", user.balance) })
            path == "/api/v1/usage/stats" -> {
                val rs = selected(url, own.map { it.id })
                ok(buildJsonObject {
                    put("total_requests", rs.size)
                    put("total_tokens", rs.sumOf { it.inputTokens + it.outputTokens })
                    put("total_actual_cost", rs.sumOf { it.cost })
                })
            }
            path == "/api/v1/usage/dashboard/models" ->
                ok(buildJsonObject { put("models", grouped("model", selected(url, own.map { it.id })) { it.model }) })
            path == "/api/v1/usage/dashboard/snapshot-v2" -> {
                val hourly = url.queryParameter("granularity") == "hour"
                ok(buildJsonObject {
                    put("trend", grouped("date", selected(url, own.map { it.id })) {
                        if (hourly) "${it.time.toLocalDate()} %02d:00".format(it.time.hour) else it.time.toLocalDate().toString()
                    })
                })
            }
            path == "/api/v1/keys" && request.method == "GET" -> ok(buildJsonObject {
                put("items", buildJsonArray {
                    own.forEach { k ->
                        add(buildJsonObject {
                            put("id", k.id); put("name", k.name); put("key", k.key); put("group_id", k.groupId); put("status", k.status)
                            put("last_used_at", records.filter { it.keyId == k.id }.maxOfOrNull { it.time }?.toString())
                        })
                    }
                })
            })
            path == "/api/v1/keys" && request.method == "POST" -> {
                val key = addKey(user.email, input.str("name").orEmpty(), input?.get("group_id")?.jsonPrimitive?.longOrNull)
                ok(buildJsonObject { put("id", key.id); put("key", key.key) })
            }
            keyId != null -> {
                val key = own.firstOrNull { it.id == keyId } ?: return fail(404, "key not found")
                if (request.method == "DELETE") keys.remove(key)
                else {
                    input?.get("group_id")?.jsonPrimitive?.longOrNull?.let { key.groupId = it }
                    input.str("name")?.let { key.name = it }
                }
                ok(buildJsonObject { put("id", key.id) })
            }
            path == "/api/v1/groups/available" -> ok(buildJsonArray {
                groups.forEach { g -> add(buildJsonObject { put("id", g.id); put("name", g.name); put("rate_multiplier", g.rateMultiplier) }) }
            })
            path == "/api/v1/redeem" -> {
                val value = redeemCodes.remove(input.str("code"))
                    ?: return json("""{"code":400,"reason":"REDEEM_CODE_NOT_FOUND","message":"not found"}""", 400)
                user.balance += value
                ok(buildJsonObject { put("type", "balance"); put("value", value) })
            }
            else -> fail(404, "no such endpoint")
        }
    }

    /** A reply built from the last message; streamed as SSE chunks when the request asks for it. */
    private fun chat(input: JsonObject): MockResponse {
        val model = input.str("model").orEmpty()
        val last = input["messages"]?.jsonArray?.lastOrNull()?.jsonObject.str("content").orEmpty()
        // The reply only echoes the last message's content ("hi there" gives "echo: hi there"),
        // unlike an OpenAI-compatible endpoint, which returns text generated by the model from the
        // whole conversation.
        val reply = "echo: $last"
        if (input["stream"]?.jsonPrimitive?.contentOrNull == "true") {
            // Each space-separated word of the reply becomes one chunk, and no chunk carries a
            // finish_reason, unlike OpenAI streaming, whose stream ends with a chunk whose
            // finish_reason is "stop".
            val chunks = reply.split(" ").mapIndexed { i, word ->
                val delta = buildJsonObject { put("content", if (i == 0) word else " $word") }
                "data: " + buildJsonObject {
                    put("id", "chatcmpl-stub"); put("object", "chat.completion.chunk"); put("model", model)
                    put("choices", buildJsonArray { add(buildJsonObject { put("index", 0); put("delta", delta) }) })
                } + "\n\n"
            }
            return MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(chunks.joinToString("") + "data: [DONE]\n\n")
        }
        // Token counts come from splitting only the last message on spaces ("hi there" gives 2
        // prompt, 3 completion, 5 total), unlike a real endpoint, which counts tokens over all
        // messages and the actual reply.
        val promptTokens = last.split(" ").size
        return json(buildJsonObject {
            put("id", "chatcmpl-stub"); put("object", "chat.completion"); put("model", model)
            put("choices", buildJsonArray {
                add(buildJsonObject {
                    put("index", 0)
                    put("message", buildJsonObject { put("role", "assistant"); put("content", reply) })
                    put("finish_reason", "stop")
                })
            })
            put("usage", buildJsonObject {
                put("prompt_tokens", promptTokens); put("completion_tokens", promptTokens + 1); put("total_tokens", 2 * promptTokens + 1)
            })
        }.toString())
    }

    /** Records of [keyIds] within the start_date..end_date of the query (and its api_key_id, if any). */
    private fun selected(url: HttpUrl, keyIds: List<Long>): List<Record> {
        val start = url.queryParameter("start_date")?.let(LocalDate::parse) ?: LocalDate.MIN
        val end = url.queryParameter("end_date")?.let(LocalDate::parse) ?: LocalDate.MAX
        val only = url.queryParameter("api_key_id")?.toLong()
        return records.filter { it.keyId in keyIds && (only == null || it.keyId == only) && it.time.toLocalDate() in start..end }
    }

    /** Usage sums per [label] value, in the order first seen. */
    private fun grouped(label: String, rs: List<Record>, by: (Record) -> String) = JsonArray(
        rs.groupBy(by).map { (value, group) ->
            buildJsonObject {
                put(label, value)
                put("requests", group.size)
                put("input_tokens", group.sumOf { it.inputTokens })
                put("output_tokens", group.sumOf { it.outputTokens })
                put("total_tokens", group.sumOf { it.inputTokens + it.outputTokens })
                put("actual_cost", group.sumOf { it.cost })
            }
        },
    )

    private fun JsonObject?.str(name: String) = this?.get(name)?.jsonPrimitive?.contentOrNull

    private fun ok(data: JsonElement) = json(buildJsonObject { put("code", 0); put("data", data) }.toString())

    private fun fail(code: Int, message: String) =
        json(buildJsonObject { put("code", code); put("message", message) }.toString(), code)
}
