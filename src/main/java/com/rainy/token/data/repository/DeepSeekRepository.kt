/*
 * Fetches the account balance for the API key stored under ServiceType.DEEPSEEK and turns it into
 * a ServiceBalance. fetchBalance reads the credential, sends one authenticated GET through the
 * shared fetchText helper and hands the body to parseBalance. Only when parsing succeeds does it
 * write the result to BalanceCache. HTTP and IO failures come back as RepositoryError values
 * inside Result rather than as thrown exceptions.
 */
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * DeepSeek 开放平台余额：`GET https://api.deepseek.com/user/balance`，`Authorization: Bearer <API Key>`。
 */
@Singleton
class DeepSeekRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun fetchBalance(): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // A missing credential, or one stored as another credential type, fails at once with
        // InvalidCredential, and no request is sent.
        val credential = credentialRepository.get(ServiceType.DEEPSEEK) as? Credential.ApiKeyCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        val request = Request.Builder()
            .url("https://api.deepseek.com/user/balance")
            .header("Authorization", "Bearer ${credential.key}")
            .header("Accept", "application/json")
            .build()
        // fetchText maps 401 and 403 to InvalidCredential. mapCatching turns a ParseError thrown
        // by parseBalance into a failure, so the cache is written only with a fully parsed
        // balance.
        okHttpClient.fetchText(request) { RepositoryError.InvalidCredential() }
            .mapCatching { parseBalance(it) }
            .onSuccess { balanceCache.put(ServiceType.DEEPSEEK, it) }
    }

    /**
     * `{"is_available":true,"balance_infos":[{"currency":"CNY","total_balance":"110.00",
     * "granted_balance":"10.00","topped_up_balance":"100.00"}]}`；优先取 CNY 一项。
     */
    private fun parseBalance(text: String): ServiceBalance {
        val root = json.parseObject(text, "deepseek")
        val infos = (root["balance_infos"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        // CNY wins wherever it sits: with entries USD then CNY, the CNY entry is used. With only
        // USD, the first entry is used. With no object entries, parsing fails.
        val info = infos.firstOrNull { it.stringAt("currency") == "CNY" } ?: infos.firstOrNull()
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "deepseek 无余额信息")
        // doubleAt accepts the amount as a number or as a numeric string, so "110.00" becomes
        // 110.0.
        val total = info.doubleAt("total_balance")
            ?: throw RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "deepseek 余额格式错误")
        return ServiceBalance(
            serviceType = ServiceType.DEEPSEEK,
            amount = total,
            unit = info.stringAt("currency") ?: "CNY",
            isValid = (root["is_available"] as? JsonPrimitive)?.booleanOrNull ?: (total > 0),
            extras = listOfNotNull(
                info.stringAt("granted_balance")?.let { "granted_balance" to it },
                info.stringAt("topped_up_balance")?.let { "topped_up_balance" to it },
            ).toMap(),
        )
    }
}
