package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.Sub2DailyUsage
import com.rainy.token.domain.model.Sub2ModelStat
import com.rainy.token.domain.service.ServiceType
import java.time.LocalDate
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Sub2API 用量数据源。
 *
 * 存有面板 JWT（[Credential.Sub2ApiCredential.authToken]）时走面板鉴权（带自动刷新）；
 * 否则按凭证解析出的 API 鉴权头请求同一端点。
 */
@Singleton
class Sub2ApiRepository internal constructor(
    internal val credentialRepository: CredentialRepository,
    private val json: Json
) {

    suspend fun fetchHourlyTrend(date: LocalDate, accountId: String? = null): Result<List<Sub2DailyUsage>> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId) as? Credential.Sub2ApiCredential
            ?: return@withContext Result.success(emptyList())
        val base = normalizeBase(credential.baseUrl)
        if (base.isBlank()) return@withContext Result.success(emptyList())
        // LocalDate.toString is ISO yyyy-MM-dd. Start and end are equal, so the request covers a
        // single day.
        val d = date.toString()

        // 无面板 JWT：用凭证解析出的鉴权头直接请求快照，任何失败都给空列表。
        if (credential.authToken.isNullOrBlank()) {
            val auth = resolveAuth(base, credential) ?: return@withContext Result.success(emptyList())
            val r = get(base, "/api/v1/usage/dashboard/snapshot-v2?start_date=$d&end_date=$d&granularity=hour&include_trend=true&include_model_stats=false&include_group_stats=false&timezone=${tzParam()}", auth)
            if (r != null && r.code in 200..299) {
                // runCatching turns a malformed body into an empty list, so parse errors never
                // surface as a failed Result.
                return@withContext Result.success(runCatching { parsePanelTrend(r.body) }.getOrDefault(emptyList()))
            }
            return@withContext Result.success(emptyList())
        }
        // This is the same snapshot request, but it uses the base, token and credential supplied
        // by withPanelAutoRefresh.
        withPanelAutoRefresh(accountId) { panelBase, token, panelCredential ->
            val a = resolveAuth(panelBase, panelCredential, token)
                ?: return@withPanelAutoRefresh Result.success(emptyList())
            val r = get(panelBase, "/api/v1/usage/dashboard/snapshot-v2?start_date=$d&end_date=$d&granularity=hour&include_trend=true&include_model_stats=false&include_group_stats=false&timezone=${tzParam()}", a)
            if (r != null && r.code in 200..299) Result.success(runCatching { parsePanelTrend(r.body) }.getOrDefault(emptyList())) else Result.success(emptyList())
        }
    }

    internal fun parsePanelModels(body: String): List<Sub2ModelStat> {
        // The body may or may not be wrapped in "data". A non-object body or invalid JSON throws
        // here, and the caller has to catch it.
        val data = json.parseToJsonElement(body).jsonObject.let { it["data"]?.jsonObject ?: it }
        val arr = data["models"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val model = o.scalar("model") ?: return@mapNotNull null
            Sub2ModelStat(
                model = model,
                requests = o.longOr("requests") ?: 0L,
                inputTokens = o.longOr("input_tokens") ?: 0L,
                outputTokens = o.longOr("output_tokens") ?: 0L,
                totalTokens = o.longOr("total_tokens") ?: ((o.longOr("input_tokens") ?: 0L) + (o.longOr("output_tokens") ?: 0L)),
                totalCostUSD = o.numberOr("actual_cost") ?: o.numberOr("cost") ?: 0.0
            )
        }.sortedByDescending { it.requests }
    }

    /** 每小时趋势：`data.trend[]` 每项带 `requests`/`total_tokens`/`actual_cost`，时间取自 `date`
     *  （缺省时依次试 `time`/`bucket`/`timestamp`），经 [normalizeTrendBucket] 归成整点 `HH:00`。无
     *  `total_tokens` 时记 0。 */
    internal fun parsePanelTrend(body: String): List<Sub2DailyUsage> {
        val root = json.parseToJsonElement(body).jsonObject
        val data = root["data"]?.jsonObject ?: root
        // 趋势可能在 data.trend，也可能扁平在顶层——都试。
        val arr = (data["trend"] as? JsonArray) ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val date = o.scalar("date") ?: o.scalar("time", "bucket", "timestamp") ?: return@mapNotNull null
            Sub2DailyUsage(
                date = normalizeTrendBucket(date),
                requests = o.longOr("requests") ?: 0L,
                totalTokens = o.longOr("total_tokens") ?: 0L,
                totalCostUSD = o.numberOr("actual_cost") ?: o.numberOr("cost") ?: 0.0
            )
        }.sortedBy { it.date }
    }

    /** `"2026-07-20T14:00:00+08:00"` → `"14:00"`（只取 T 之后的 HH，定成整点）；其它格式原样返回。 */
    private fun normalizeTrendBucket(raw: String): String {
        val s = raw.trim()
        // Index 10 follows a "yyyy-MM-dd" prefix and must be 'T' or a space. The length check
        // makes s[10] and substring(11) valid.
        if (s.length > 10 && (s[10] == 'T' || s[10] == ' ')) {
            val hh = s.substring(11).substringBefore(':').take(2)
            // Minutes are dropped, so "…T09:30:00" becomes "09:00". If the hour isn't two digits,
            // the trimmed input is returned unchanged.
            if (hh.length == 2 && hh.all { it.isDigit() }) return "$hh:00"
        }
        return s
    }
}
