package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val credentialRepository: CredentialRepository,
    private val json: Json,
) {

    /**
     * 时间窗口（日期范围）的按模型统计。
     *  - 面板来源（已配面板 Token）：经 withPanelAutoRefresh 查询 `/api/v1/usage/dashboard/models`；
     *  - HTTP 来源走按 API Key 的 `/v1/usage`（`timezone=<IANA>`，
     *    `start_date`/`end_date` = 本地日期，`days` = 跨度，限制在 1..90），
     *    不可用时依次回落到 `/api/v1/usage` 及不带参数的端点。
     */
    suspend fun fetchWindowModelStats(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: String,
    ): Result<WindowModelStats> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
            as? Credential.Sub2ApiCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential("请先配置 Sub2API 凭据"))
        val base = normalizeBase(credential.baseUrl)
        if (base.isBlank()) return@withContext Result.failure(RepositoryError.InvalidCredential())
        val start = startDate.toString()
        val end = endDate.toString()
        val tz = tzParam()
        // A blank or whitespace-only token counts as no panel token.
        val panelToken = credential.authToken?.trim().orEmpty().ifEmpty { null }

        // 面板来源：/usage/dashboard/models，start/end 直达 API，自动续期
        if (panelToken != null) {
            // Once a panel token is set, only the panel path runs and no failure here falls back
            // to the HTTP endpoints.
            return@withContext withPanelAutoRefresh(accountId) { panelBase, panelAuth, _ ->
                val q = "start_date=$start&end_date=$end&model_source=requested&timezone=$tz"
                val resp = get(panelBase, "/api/v1/usage/dashboard/models?$q", panelAuth)
                    ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown())
                val failure = panelFailure(resp)
                if (failure != null) {
                    Result.failure(failure)
                } else {
                    Result.success(
                        WindowModelStats(
                            models = parsePanelModels(resp.body).sortedByDescending { it.cost },
                            aggregatedAccount = true,
                        ),
                    )
                }
            }
        }

        val auth = resolveAuth(base, credential)
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential("Sub2API 认证失败，请检查 API Key"))

        // 面板 Token + API Key ⇒ 先试 key 维度按模型统计
        val scoped = fetchKeyScopedWindowModelStats(base, panelToken, credential, start, end, tz)
        // A non-null result, failure included, is returned without trying /v1/usage.
        if (scoped != null) return@withContext scoped

        // Both ends count, so equal dates give 1 and a 120-day span is sent as 90. An end before
        // the start gives zero or less, which is sent as 1.
        val days = ChronoUnit.DAYS.between(startDate, endDate) + 1
        val daysArg = days.coerceIn(1, 90)
        val q = "days=$daysArg&start_date=$start&end_date=$end&timezone=$tz"
        // Each dated endpoint is skipped on a null response, 404 or 400. The undated /v1/usage is
        // skipped only on null or 404, and whatever /api/v1/usage answers is used as is.
        val relResp = get(base, "/v1/usage?$q", auth)?.takeIf { it.code != 404 && it.code != 400 }
            ?: get(base, "/api/v1/usage?$q", auth)?.takeIf { it.code != 404 && it.code != 400 }
            ?: get(base, "/v1/usage", auth)?.takeIf { it.code != 404 }
            ?: get(base, "/api/v1/usage", auth)
            ?: return@withContext Result.failure(RepositoryError.Unknown())

        // Any non-2xx status, including a 400 or 404 that reached this point, becomes a mapped
        // error before parsing.
        if (relResp.code !in 200..299) {
            return@withContext Result.failure(mapSubHttpError(relResp.code))
        }
        // A body that fails to parse becomes a ParseError instead of throwing.
        runCatching {
            parseUsageDetail(relResp.body).modelStats
        }.fold(
            onSuccess = { rows ->
                Result.success(
                    WindowModelStats(
                        models = rows.sortedByDescending { it.cost },
                        aggregatedAccount = true,
                    ),
                )
            },
            onFailure = {
                Result.failure(
                    RepositoryError.ParseError(
                        RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                        "sub2api 窗口模型统计解析失败: ${it.message}",
                    ),
                )
            },
        )
    }

    /**
     * key 维度按模型窗口统计。本地已配的用户 API Key 经面板 `/api/v1/keys` 换成
     * `api_key_id`，再调 `/api/v1/usage/dashboard/models` 取该 Key 自己的按模型用量。
     * 返回 null 表示面板路径不可用 ⇒ 调用方回落到 `/v1/usage`。
     */
    private suspend fun fetchKeyScopedWindowModelStats(
        base: String,
        panelToken: String?,
        credential: Credential.Sub2ApiCredential,
        start: String,
        end: String,
        tz: String,
    ): Result<WindowModelStats>? {
        if (panelToken == null) return null
        val panelAuth = AuthHeader("Authorization", "Bearer $panelToken")
        val apiKey = credential.apiKey?.trim().orEmpty().ifEmpty { null } ?: return null
        // The `return null` calls inside runCatching leave the whole function, so any exception or
        // missing piece means "fall back". Only the first 100 keys are searched.
        val apiKeyId = runCatching {
            val r = get(base, "/api/v1/keys?page=1&page_size=100&timezone=$tz", panelAuth) ?: return null
            if (panelFailure(r) != null) return null
            // data: {items: [...]}
            val items = json.parseToJsonElement(r.body).jsonObject["data"]?.jsonObject?.get("items") as? JsonArray
                ?: return null
            items.firstOrNull { it.jsonObject.scalar("key") == apiKey }
                ?.jsonObject?.longOr("id")
        }.getOrNull() ?: return null

        return runCatching {
            val r = get(
                base,
                "/api/v1/usage/dashboard/models" +
                    "?start_date=$start&end_date=$end&model_source=requested" +
                    "&api_key_id=$apiKeyId&timezone=$tz",
                panelAuth,
            )
                ?: return null
            // A panel error here is returned as a failure and does not fall back. Only a thrown
            // exception turns into null.
            panelFailure(r)?.let { return Result.failure(it) }
            Result.success(
                WindowModelStats(
                    models = parsePanelModels(r.body).sortedByDescending { it.cost },
                    aggregatedAccount = false,
                ),
            )
        }.getOrNull()
    }

}
