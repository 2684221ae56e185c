package com.rainy.token.data.repository

import android.util.Log
import com.rainy.token.BuildConfig
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.Sub2UsageDetail
import com.rainy.token.domain.service.ServiceType
import java.net.URLEncoder
import java.time.LocalDate
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
    private val json: Json,
) {

    /** 面板模式余额（登录用户总额）+ 当月聚合 + 模型分布与每日趋势，缓存后把 session token 写回凭证。 */
    private suspend fun fetchPanelBalance(
        base: String,
        token: String,
        credential: Credential.Sub2ApiCredential,
        accountId: String,
    ): Result<ServiceBalance> {
        // Zone ids such as "Europe/Paris" contain '/', so they are percent-encoded for the query
        // string.
        val tz = URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")
        val today = LocalDate.now()
        // Both dates are ISO yyyy-MM-dd. On the 1st, monthStart equals end, giving a one-day
        // window.
        val monthStart = today.withDayOfMonth(1).toString()
        val end = today.toString()
        // 模型分布/趋势取最近 90 天（含今天）。
        val dayStart = today.minusDays(89).toString()
        val auth = AuthHeader("Authorization", "Bearer $token")

        // 余额：/auth/me 的 balance 是登录用户总额（跨全部 key）
        val me = get(base, "/api/v1/auth/me?timezone=$tz", auth)
            ?: return Result.failure(RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录"))
        panelFailure(me)?.let { return Result.failure(it) }
        val balance = runCatching {
            val root = json.parseToJsonElement(me.body).jsonObject
            // The payload may be wrapped in "data"; if it is not, the root object is read
            // directly.
            val data = root["data"]?.jsonObject ?: root
            // A missing balance throws here and is reported as a malformed-response ParseError,
            // not as zero.
            data.numberOr("balance") ?: error("auth/me 响应缺少 balance 字段")
        }.getOrElse { e ->
            return Result.failure(RepositoryError.ParseError(
                RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                "Sub2API 面板响应解析失败（auth/me）: ${e.message}",
            ))
        }

        // 当月聚合；无响应时按空响应交给 panelFailure 判定
        val statsResp = get(base, "/api/v1/usage/stats?start_date=$monthStart&end_date=$end&timezone=$tz", auth)
        // A missing response is passed on as status 0 with an empty body, so panelFailure alone
        // decides whether to abort. Only auth/me treats a missing response as an expired login.
        panelFailure(statsResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val statsObj = statsResp?.body?.let { body ->
            runCatching { json.parseToJsonElement(body).jsonObject["data"]?.jsonObject }.getOrNull()
        }
        // Missing or unparsable stats fall back to zero instead of failing the whole fetch.
        val monthSpent = statsObj?.numberOr("total_actual_cost") ?: 0.0
        val monthRequests = statsObj?.numberOr("total_requests")?.toLong() ?: 0L
        val monthTokens = statsObj?.numberOr("total_tokens")?.toLong() ?: 0L

        // 模型分布 + 每日趋势（最近 90 天窗口）。接口报错时整体失败，
        // 解析失败则降级为空列表。
        val modelsResp = get(
            base,
            "/api/v1/usage/dashboard/models?start_date=$dayStart&end_date=$end&model_source=requested&timezone=$tz",
            auth,
        )
        panelFailure(modelsResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val modelStats = modelsResp?.body?.let { body ->
            runCatching { parsePanelModels(body) }.getOrNull()
        } ?: emptyList()
        val snapResp = get(
            base,
            "/api/v1/usage/dashboard/snapshot-v2?start_date=$dayStart&end_date=$end" +
                "&granularity=day&include_trend=true&include_model_stats=false&include_group_stats=false&timezone=$tz",
            auth,
        )
        panelFailure(snapResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val dailyUsage = snapResp?.body?.let { body ->
            runCatching { parsePanelTrend(body) }.getOrNull()
        } ?: emptyList()

        if (BuildConfig.DEBUG) {
            Log.d(
                "Sub2Api",
                "panel: balance=$balance monthSpent=$monthSpent models=${modelStats.size} daily=${dailyUsage.size}",
            )
        }

        val result = ServiceBalance(
            serviceType = ServiceType.SUB2API,
            balance = balance,
            currency = "USD",
            isAvailable = true,
            monthlySpent = monthSpent,
            extras = buildMap {
                put("scope", "panel account (all keys)")
                put("auth_mode", "panel")
                put("month_start", monthStart)
                // Zero counts are left out of extras.
                if (monthRequests > 0) put("total_requests", monthRequests.toString())
                if (monthTokens > 0) put("total_tokens", monthTokens.toString())
                // At most 8 models go into extras, while usageDetail keeps the full list. A model
                // with neither tokens nor cost is left out. When both are positive they are joined
                // by " · ".
                modelStats.take(8).forEach { stat ->
                    val detail = buildString {
                        if (stat.totalTokens > 0) append("${stat.totalTokens} tok")
                        if (stat.totalTokens > 0 && stat.cost > 0) append(" · ")
                        if (stat.cost > 0) append("\$${trimNum(stat.cost)}")
                    }
                    if (detail.isNotBlank()) put("model:${stat.model}", detail)
                }
            },
            usageDetail = Sub2UsageDetail(models = modelStats, daily = dailyUsage),
        )
        // The result is cached before the token is saved, so a failing save still leaves this
        // balance in the cache.
        balanceCache.put(ServiceType.SUB2API, result, accountId)
        // 把 session token 写回凭证并记录更新时间
        credentialRepository.save(
            credential.copy(sessionToken = token, updatedAt = System.currentTimeMillis()),
            accountId,
        )
        return Result.success(result)
    }
}
