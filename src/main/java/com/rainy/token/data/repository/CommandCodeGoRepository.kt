/*
 * Calls the COMMANDCODE_GO billing and usage endpoints with the stored session credential.
 * sessionRequest builds an authenticated GET, fetchText performs it, and the response is parsed
 * into a ServiceBalance or into usage entities. Both fetches return a Result and run on the IO
 * dispatcher. Only a successful balance is written to BalanceCache, under the service key with no
 * account id.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.local.UsageRecordEntity
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * CommandCode Go 订阅额度（commandcode.ai）。凭证为设置页填写的令牌（[Credential.SessionCredential.token]）
 * 与可选的网页 Cookie。
 */
@Singleton
class CommandCodeGoRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * `GET /api/billing/credits` → `{"plan":"go","remaining":7.5,"used":2.5,"limit":10.0}`（USD）。
     * 余额为剩余额度；extras：`plan`。
     */
    suspend fun fetchBalance(): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // With no usable credential the call fails at once with InvalidCredential, before any
        // network call.
        val request = sessionRequest("https://commandcode.ai/api/billing/credits")
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // mapCatching turns a parse exception into a failed Result, and onSuccess writes to the
        // cache only after parsing succeeds.
        okHttpClient.fetchText(request) { RepositoryError.SessionExpired() }
            .mapCatching { parseCredits(it) }
            .onSuccess { balanceCache.put(ServiceType.COMMANDCODE_GO, it) }
    }

    /**
     * `GET /api/usage/records?since=<ms>` → `{"records":[…]}`：创建时间不早于 [since] 的用量记录，
     * 字段同 [UsageRecordEntity]（cost 按 1e8 缩放）。
     */
    suspend fun fetchUsageRecords(since: Long): Result<List<UsageRecordEntity>> = withContext(Dispatchers.IO) {
        val request = sessionRequest("https://commandcode.ai/api/usage/records?since=$since")
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // The records are not cached or stored here; they go straight back to the caller.
        okHttpClient.fetchText(request) { RepositoryError.SessionExpired() }
            .mapCatching { json.parseUsageRecords(it, "commandcode go") }
    }

    /** 带令牌（Bearer）与网页 Cookie 的 GET；两者都没有时为 null。 */
    private suspend fun sessionRequest(url: String): Request? {
        // Only a SessionCredential counts; any other stored type is treated as missing.
        val credential = credentialRepository.get(ServiceType.COMMANDCODE_GO) as? Credential.SessionCredential
        val token = credential?.token?.takeIf { it.isNotBlank() }
        // A blank token counts as no token, so cookies alone are enough. Both are sent when both
        // exist.
        if (credential == null || (token == null && credential.cookies.isEmpty())) return null
        val request = Request.Builder().url(url).header("Accept", "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        if (credential.cookies.isNotEmpty()) {
            // e.g. cookies a=1 and b=2 become the header value "a=1; b=2".
            request.header("Cookie", credential.cookies.joinToString("; ") { "${it.name}=${it.value}" })
        }
        return request.build()
    }

    private fun parseCredits(text: String): ServiceBalance {
        val root = json.parseObject(text, "commandcode go")
        // A response without remaining is a parse error, while used, limit and plan are optional.
        val remaining = root.doubleAt("remaining")
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "commandcode go 无剩余额度")
        // e.g. remaining 7.5 gives a valid balance and 0 gives an invalid one. extras holds plan
        // only when the response has it.
        return ServiceBalance(
            serviceType = ServiceType.COMMANDCODE_GO,
            amount = remaining,
            unit = "USD",
            isValid = remaining > 0,
            totalSpent = root.doubleAt("used"),
            totalQuota = root.doubleAt("limit"),
            extras = listOfNotNull(root.stringAt("plan")?.let { "plan" to it }).toMap(),
        )
    }
}
