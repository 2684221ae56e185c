/*
 * Shared transport for chat forwarding. Subclasses only build the upstream Request from stored
 * credentials. forwardChat and openStreamingChat send that Request on the IO dispatcher through
 * forwardUpstream or openUpstream. A null request, from missing credentials, comes back as null
 * without any network call. isIntl takes the region from the argument first, otherwise from the
 * saved string upper-cased, and treats any string that does not parse as not INTL.
 */
package com.rainy.token.data.proxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Trae / WorkBuddy 共用的 chat 转发：子类按账户与 region 组装上游请求（未配置凭证时为 null），
 * 这里负责普通与流式（SSE）两种发送。
 */
abstract class RegionChatProxy(private val okHttpClient: OkHttpClient) {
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

    protected abstract suspend fun buildRequest(requestBody: String, accountId: String?, region: ProviderRegion?, accept: String): Request?

    /** region 为 null 时取凭证里记录的 region [savedRegion]。 */
    protected fun isIntl(region: ProviderRegion?, savedRegion: String): Boolean =
        (region ?: runCatching { ProviderRegion.valueOf(savedRegion.uppercase()) }.getOrNull()) == ProviderRegion.INTL
}
