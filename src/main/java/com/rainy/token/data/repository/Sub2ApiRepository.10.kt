package com.rainy.token.data.repository

import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Panel key deletion and group listing, each run through the panel auto-refresh wrapper.
@Singleton
class Sub2ApiRepository(
    private val json: Json,
) {
    suspend fun deletePanelKey(id: Long, accountId: String? = null): Result<Boolean> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val auth = AuthHeader("Authorization", "Bearer $token")
            // A null response means the request itself failed, so no status code exists to map.
            val resp = delete(base, "/api/v1/keys/$id", auth)
                ?: return@withPanelAutoRefresh Result.failure(
                    RepositoryError.Unknown(IllegalStateException("删除 Key 失败（网络异常）")),
                )
            if (resp.code !in 200..299) return@withPanelAutoRefresh Result.failure(mapSubHttpError(resp.code))
            // A body that is not a JSON object makes this null, so a 2xx reply that cannot be
            // parsed still counts as a successful delete.
            val bizError = runCatching {
                val obj = json.parseToJsonElement(resp.body).jsonObject
                val biz = numberOr(obj, "code", "status")
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                when {
                    // A 2xx reply can still carry a business error. Any code other than 0 fails,
                    // while 0 or no code passes.
                    biz != null && biz != 0.0 -> scalar(obj, "message", "error") ?: "删除 Key 失败"
                    success == false -> scalar(obj, "message", "error") ?: "删除 Key 失败"
                    else -> null
                }
            }.getOrNull()
            if (bizError != null) {
                Result.failure(RepositoryError.Unknown(IllegalStateException(bizError)))
            } else {
                Result.success(true)
            }
        }

    suspend fun fetchPanelGroups(accountId: String? = null): Result<List<PanelGroup>> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val authHeader = AuthHeader("Authorization", "Bearer $token")
            val resp = get(base, "/api/v1/groups/available", authHeader)
                ?: return@withPanelAutoRefresh Result.failure(
                    RepositoryError.Unknown(IllegalStateException("获取分组失败")),
                )
            val panelError = panelFailure(resp)
            if (panelError != null) return@withPanelAutoRefresh Result.failure(panelError)

            val body = resp.body
            val panelGroups = runCatching {
                val data = json.parseToJsonElement(body)
                    .jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
                data.map {
                    val obj = it.jsonObject
                    // Missing fields fall back to id 0, an empty name or description, and a rate
                    // multiplier of 1.0.
                    PanelGroup(
                        longOr(obj, "id") ?: 0L,
                        scalar(obj, "name").orEmpty(),
                        numberOr(obj, "rate_multiplier") ?: 1.0,
                        scalar(obj, "description").orEmpty(),
                    )
                }
            }.getOrElse {
                // One element that is not an object fails the whole list, with no partial result.
                return@withPanelAutoRefresh Result.failure(
                    RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "面板响应解析失败"),
                )
            }
            Result.success(panelGroups)
        }

}
