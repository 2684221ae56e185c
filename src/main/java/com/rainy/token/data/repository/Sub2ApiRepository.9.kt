package com.rainy.token.data.repository

import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Singleton
class Sub2ApiRepository {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun createPanelKey(
        name: String,
        groupId: Long?,
        accountId: String,
    ): Result<String> = withPanelAutoRefresh(
        accountId = accountId
    ) { baseUrl, _, jwt ->
        val auth = AuthHeader("Authorization", "Bearer $jwt")
        val body = buildJsonObject {
            put("name", name)
            if (groupId != null) put("group_id", groupId)
        }.toString()
        val resp = post(baseUrl, "/api/v1/keys", auth, body)
            ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("创建 Key 失败（网络异常）")))
        // Auth failures are reported before the body is parsed, whatever it contains.
        if (resp.code == 401 || resp.code == 403) {
            return@withPanelAutoRefresh Result.failure(
                RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录")
            )
        }
        // Early failures returned inside this block are passed through by onSuccess; only thrown
        // parse errors become ParseError.
        runCatching {
            val root = json.parseToJsonElement(resp.body).jsonObject
            // 成功需同时满足：HTTP 2xx、业务码为 0（缺省视为 0）、success 不为 false
            val okEnvelope = root.numberOr("code", "status") ?: 0.0
            // Only the exact strings "true" and "false" count as a flag; any other value, such as
            // "1" or a missing field, is treated as success.
            val successFlag = root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true
            if (resp.code !in 200..299 || okEnvelope != 0.0 || !successFlag) {
                val msg = root.scalar("message", "error") ?: "HTTP ${resp.code}"
                return@runCatching Result.failure(RepositoryError.Unknown(IllegalStateException(msg)))
            }
            val data = root["data"]
            val key = when (data) {
                is JsonObject -> data.scalar("key", "api_key", "sk_key", "token")
                is JsonPrimitive -> data.contentOrNull?.takeIf { it.isNotBlank() }
                // With no data field, the key is looked up on the top-level object.
                null -> root.scalar("key", "api_key", "sk_key", "token")
                else -> null
            }
            if (key == null) {
                // The response body is cut to 120 characters in the message.
                Result.failure(RepositoryError.Unknown(IllegalStateException("创建成功但未在响应中找到 Key：${resp.body.take(120)}")))
            } else {
                Result.success(key)
            }
        }.fold(
            onSuccess = { it },
            onFailure = {
                Result.failure(RepositoryError.ParseError(
                    RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                    "创建 Key 响应解析失败: ${it.message}",
                ))
            }
        )
    }

    /**
     * Sub2API 面板「修改 Key」—— PUT /api/v1/keys/{id}。[groupId] 非空时写入 group_id；
     * [patch] 中的字段原样写入请求体。
     */
    suspend fun updatePanelKey(
        id: Long,
        groupId: Long? = null,
        patch: Map<String, String> = emptyMap(),
        accountId: String? = null,
    ): Result<Boolean> = withPanelAutoRefresh(accountId = accountId) { baseUrl, _, jwt ->
        val auth = AuthHeader("Authorization", "Bearer $jwt")
        val body = buildJsonObject {
            if (groupId != null) put("group_id", groupId)
            // Patch entries are written after group_id, so a "group_id" key in patch replaces the
            // numeric value with a string.
            for ((k, v) in patch) put(k, v)
        }.toString()
        val resp = put(baseUrl, "/api/v1/keys/$id", auth, body)
            ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("修改 Key 失败")))
        panelFailure(resp)?.let { return@withPanelAutoRefresh Result.failure(it) }
        runCatching {
            val root = json.parseToJsonElement(resp.body).jsonObject
            // A numeric code decides when present, then the success flag; otherwise
            // {"message":"x"} alone fails and {"data":{}} succeeds.
            val ok = root.numberOr("code", "status")?.let { it == 0.0 }
                ?: (root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: (root["data"] != null || root["message"] == null))
            if (ok) Result.success(true) else Result.failure(RepositoryError.Unknown(IllegalStateException(root.scalar("message", "error") ?: "修改 Key 失败")))
        }.getOrElse { Result.failure(RepositoryError.Unknown(IllegalStateException("修改 Key 失败：${it.message}"))) }
    }
}
