package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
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
        val credential = credentialRepository.get(ServiceType.COMMANDCODE_GO) as? Credential.SessionCredential
        val token = credential?.token?.takeIf { it.isNotBlank() }
        if (credential == null || (token == null && credential.cookies.isEmpty())) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        val request = Request.Builder().url("https://commandcode.ai/api/billing/credits").header("Accept", "application/json")
        token?.let { request.header("Authorization", "Bearer $it") }
        if (credential.cookies.isNotEmpty()) {
            request.header("Cookie", credential.cookies.joinToString("; ") { "${it.name}=${it.value}" })
        }
        okHttpClient.fetchText(request.build()) { RepositoryError.SessionExpired() }
            .mapCatching { parseCredits(it) }
            .onSuccess { balanceCache.put(ServiceType.COMMANDCODE_GO, it) }
    }

    private fun parseCredits(text: String): ServiceBalance {
        val root = json.parseObject(text, "commandcode go")
        val remaining = root.doubleAt("remaining")
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "commandcode go 无剩余额度")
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
