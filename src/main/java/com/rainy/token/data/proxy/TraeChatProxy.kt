/*
 * Builds the upstream chat Request for a stored TRAE credential and leaves sending it to
 * RegionChatProxy.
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
 * 把 chat 请求转发到 Trae 账户的对话接口（CN / INTL），鉴权方式与 [TraeModelProvider] 相同。
 * 未配置凭证时返回 null。
 */
@Singleton
class TraeChatProxy @Inject constructor(
    okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository
) : RegionChatProxy(okHttpClient) {
    /**
     * Returns null when no credential is stored for the account (a null or blank id means the
     * default account), when the stored credential is not a TraeCredential, or when its jwt is
     * blank after trimming.
     */
    override suspend fun buildRequest(requestBody: String, accountId: String?, region: ProviderRegion?, accept: String): Request? {
        val cred = credentialRepository.get(ServiceType.TRAE, accountId)
            as? Credential.TraeCredential ?: return null
        val jwt = cred.jwt.trim().takeIf { it.isNotBlank() } ?: return null
        val intl = isIntl(region, cred.region)
        // The INTL flag picks the API host, the page origin and the x-user-region value together,
        // so CN and INTL values never mix in one request.
        val baseUrl = if (intl) "https://a0ai-api-sg.byteintlapi.com" else "https://trae-api-cn.mchost.guru"
        val origin = if (intl) "https://solo.trae.ai" else "https://solo.trae.cn"
        // linkedMapOf keeps the headers in insertion order. Accept carries the value chosen by
        // forwardChat or openStreamingChat.
        val headers = linkedMapOf(
            "Authorization" to "Cloud-IDE-JWT $jwt",
            "Content-Type" to "application/json",
            "Accept" to accept,
            "X-Trae-Client-Type" to "web",
            "x-user-region" to (if (intl) "SG" else "CN"),
            "Origin" to origin,
            "Referer" to "$origin/"
        )
        return Request.Builder()
            .url("$baseUrl/api/agent/v3/llm_utils_chat")
            .headers(headers.toHeaders())
            .post(requestBody.toRequestBody("application/json".toMediaType()))
            .build()
    }
}
