package com.rainy.token.data.repository

import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class Sub2ApiRepository(private val json: Json) {

    /** 拉取面板用户的 API Key 列表（带面板会话自动刷新）。 */
    suspend fun fetchPanelKeys(accountId: String): Result<List<PanelApiKey>> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val headers = AuthHeader("Authorization", "Bearer $token")
            // Only page 1 is requested, so at most 100 keys come back, newest first; a null
            // response fails as Unknown.
            val resp = get(
                base,
                "/api/v1/keys?page=1&page_size=100&sort_by=created_at&sort_order=desc&timezone=${tzParam()}",
                headers,
            ) ?: return@withPanelAutoRefresh Result.failure(
                RepositoryError.Unknown(IllegalStateException("获取 Key 列表失败")),
            )
            // Checked first so a failure response returns its error instead of being parsed.
            panelFailure(resp)?.let { return@withPanelAutoRefresh Result.failure(it) }
            // Any parse exception, such as a non-JSON body or an item that is not an object,
            // becomes a MALFORMED_RESPONSE error, and the cause is dropped.
            runCatching {
                val root = json.parseToJsonElement(resp.body).jsonObject
                // items[] 可能包在 data 里，缺少 data 时直接从根对象读取
                val data = root["data"]?.jsonObject ?: root
                // Missing or non-array items yields an empty list, not an error.
                val items = (data["items"] as? JsonArray).orEmpty()
                items.map { item ->
                    val o = item.jsonObject
                    // A missing id or quota defaults to 0, and groupId is null when absent or
                    // non-numeric.
                    PanelApiKey(
                        id = o.longOr("id") ?: 0L,
                        name = o.scalar("name").orEmpty(),
                        key = o.scalar("key").orEmpty(),
                        groupId = o["group_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                        status = o.scalar("status").orEmpty(),
                        lastUsedAt = o.scalar("last_used_at"),
                        createdAt = o.scalar("created_at"),
                        quota = o.numberOr("quota") ?: 0.0,
                    )
                }
            }.fold(
                onSuccess = { Result.success(it) },
                onFailure = {
                    Result.failure(
                        RepositoryError.ParseError(
                            RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                            "面板响应解析失败",
                        ),
                    )
                },
            )
        }
}
