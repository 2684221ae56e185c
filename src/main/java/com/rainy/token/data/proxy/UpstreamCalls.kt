/*
 * Blocking OkHttp helpers that the chat proxies call on the IO dispatcher. One buffers a whole
 * response; the other hands back an open body stream together with a close action.
 */
package com.rainy.token.data.proxy

import okhttp3.OkHttpClient
import okhttp3.Request

/** 执行请求并读完整个响应体后关闭；错误状态也作为响应返回。 */
internal fun OkHttpClient.forwardUpstream(request: Request): ProxyUpstreamResponse =
    newCall(request).execute().use { response ->
        ProxyUpstreamResponse(
            status = response.code,
            contentType = response.header("Content-Type") ?: "application/json",
            body = response.body?.bytes() ?: ByteArray(0)
        )
    }

/** 打开流式（SSE）响应，调用方必须 close 返回的流；没有响应体时返回 null。 */
internal fun OkHttpClient.openUpstream(request: Request): ProxyUpstreamStream? {
    val response = newCall(request).execute()
    val stream = response.body?.byteStream()
    // Without a body there is nothing to stream, so the response is closed here to release its
    // connection.
    if (stream == null) {
        response.close()
        return null
    }
    return ProxyUpstreamStream(
        status = response.code,
        contentType = response.header("Content-Type") ?: "text/event-stream",
        input = stream,
        close = { response.close() }
    )
}
