/*
 * Builds the upstream chat completions Request for a stored WORKBUDDY credential and leaves
 * sending it to RegionChatProxy.
 */
package com.rainy.token.data.proxy

import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 把 chat 请求转发到 WorkBuddy（CodeBuddy）账户的 `/v2/chat/completions`（CN / INTL），
 * 以 Bearer access token 与 CLI 身份头访问，同 [WorkBuddyModelProvider]。未配置凭证时返回 null。
 */
@Singleton
class WorkBuddyChatProxy @Inject constructor(
    okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository
) : RegionChatProxy(okHttpClient) {
    /**
     * Looks up the account's credential, using the default account when accountId is null or
     * blank. Returns null if no credential is stored or it is not a WorkBuddyCredential.
     */
    override suspend fun buildRequest(requestBody: String, accountId: String?, region: ProviderRegion?, accept: String): Request? {
        val cred = credentialRepository.get(ServiceType.WORKBUDDY, accountId)
            as? Credential.WorkBuddyCredential ?: return null
        // The return inside ifBlank exits buildRequest itself, so a blank token yields null.
        val token = cred.accessToken.trim().ifBlank { return null }
        val intl = isIntl(region, cred.region)
        // The INTL flag selects both the host the request goes to and the Origin header value.
        val origin = if (intl) "https://www.workbuddy.ai" else "https://copilot.tencent.com"
        // The same fixed client identity headers are sent with every request, whatever the region.
        val headers = linkedMapOf(
            "Authorization" to "Bearer $token",
            "Content-Type" to "application/json",
            "Accept" to accept,
            "X-Client-ID" to "codebuddy-cli",
            "X-Client-Version" to "2.143.1",
            "X-Product" to "SaaS",
            "User-Agent" to "CLI/2.143.1 CodeBuddy/2.143.1",
            "Origin" to if (intl) "https://www.workbuddy.ai" else "https://www.codebuddy.cn"
        )
        return Request.Builder()
            .url("$origin/v2/chat/completions")
            .headers(headers.toHeaders())
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()
    }
}
