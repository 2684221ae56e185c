package com.rainy.token.data.repository

import android.util.Log
import com.rainy.token.BuildConfig
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import java.net.URLEncoder
import java.time.LocalDate
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json".toMediaType()
    private val panelRefreshLocks = ConcurrentHashMap<String, Mutex>()

    suspend fun fetchBalance(accountId: String? = null): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
        if (credential !is Credential.Sub2ApiCredential) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        val base = normalizeBase(credential.baseUrl)
        // A base that normalizes to blank fails before any network request.
        if (base.isBlank()) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        // 有面板 token 时走面板额度（带自动刷新）
        val panelToken = credential.authToken?.trim()?.takeIf { it.isNotEmpty() }
        if (panelToken != null) {
            // A non-blank panel token skips the API-key path entirely, including its usage
            // fallbacks.
            return@withContext withPanelAutoRefresh(accountId) { panelBase, token, panelCredential ->
                fetchPanelBalance(panelBase, token, panelCredential, accountId)
            }
        }

        // API Key 路径
        val auth = resolveAuth(base, credential)
            ?: return@withContext Result.failure(
                RepositoryError.InvalidCredential("Sub2API 认证失败：请确认 API Key 有效，或用面板账号邮箱+密码")
            )
        // 查询近 90 天 + 本地时区
        val days = 90
        val end = LocalDate.now();
        // Both dates are inclusive, so stepping back days - 1 gives exactly 90 days: end minus 89
        // days through end.
        val start = end.minusDays((days - 1).toLong())
        val ep =
            "days=$days&start_date=$start&end_date=$end&timezone=${URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")}"
        // 依次尝试带参数的 /v1/usage、/api/v1/usage，再尝试不带参数的两者；404/400 时回退
        var resp = get(base, "/v1/usage?$ep", auth)
            ?.takeUnless { it.code == 404 || it.code == 400 }
        if (resp == null) resp = get(base, "/api/v1/usage?$ep", auth)
            ?.takeUnless { it.code == 404 || it.code == 400 }
        // The query-less /v1/usage falls through only on 404, not 400. The last /api/v1/usage
        // response is taken whatever its code, and a null from any call ends in Unknown.
        if (resp == null) resp = get(base, "/v1/usage", auth)?.takeUnless { it.code == 404 }
        if (resp == null) resp = get(base, "/api/v1/usage", auth)
            ?: return@withContext Result.failure(RepositoryError.Unknown())
        if (resp.code !in 200..299)
            return@withContext Result.failure(mapSubHttpError(resp.code))

        if (BuildConfig.DEBUG) Log.d("Sub2Api", "resp(${resp.code}, ${resp.body.length} chars): ${resp.body.take(3000)}")
        // 解析失败显式失败，不写缓存
        val stats = runCatching { parseUsageStats(resp.body) }.getOrElse { e ->
            return@withContext Result.failure(
                RepositoryError.ParseError(
                    RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                    "sub2api /v1/usage 解析失败: ${e.message}"
                )
            )
        }
        // A unit reported by the response wins over the service's configured display unit.
        val unit = stats.unit ?: ServiceConfigProvider.get(ServiceType.SUB2API).displayUnit
        // An empty detail list is stored as null rather than as an empty list.
        val detail = parseUsageDetail(resp.body).takeIf { it.isNotEmpty() }
        val balance = ServiceBalance(
            serviceType = ServiceType.SUB2API,
            remaining = stats.remaining,
            unit = unit,
            isValid = stats.valid,
            totalSpent = stats.totalSpent,
            totalQuota = stats.totalQuota,
            extras = stats.extras,
            sub2Detail = detail
        )
        // Reached only after parsing succeeded, so a malformed body never overwrites the cached
        // balance.
        balanceCache.put(ServiceType.SUB2API, balance, accountId)

        // lastRefreshAt is stamped only on success, after the cache write.
        val updated = credential.copy(lastRefreshAt = System.currentTimeMillis())
        credentialRepository.save(updated, accountId)

        Result.success(balance)
    }

}
