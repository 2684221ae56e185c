package com.rainy.token.data.proxy

import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository
) {
    suspend fun forwardChat(
        requestBody: String,
        accountId: String? = null,
        region: ProviderRegion? = null
    ): ProxyUpstreamResponse? = withContext(Dispatchers.IO) {
        buildRequest(requestBody, accountId, region, "application/json")?.let(okHttpClient::forwardUpstream)
    }

    /** 打开流式（SSE）对话，调用方必须 close 返回的流。 */
    suspend fun openStreamingChat(
        requestBody: String,
        accountId: String? = null,
        region: ProviderRegion? = null
    ): ProxyUpstreamStream? = withContext(Dispatchers.IO) {
        buildRequest(requestBody, accountId, region, "text/event-stream")?.let(okHttpClient::openUpstream)
    }

    /** region 为 null 时取凭证里记录的 region。 */
    private suspend fun buildRequest(requestBody: String, accountId: String?, region: ProviderRegion?, accept: String): Request? {
        val cred = credentialRepository.get(ServiceType.TRAE, accountId)
            as? Credential.TraeCredential ?: return null
        val jwt = cred.jwt.trim().takeIf { it.isNotBlank() } ?: return null
        val intl = (region ?: runCatching { ProviderRegion.valueOf(cred.region.uppercase()) }.getOrNull()) == ProviderRegion.INTL
        val baseUrl = if (intl) "https://a0ai-api-sg.byteintlapi.com" else "https://trae-api-cn.mchost.guru"
        val origin = if (intl) "https://solo.trae.ai" else "https://solo.trae.cn"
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
