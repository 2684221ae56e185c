/*
 * Serves the model-list request. Callers that fail the server's authorization check get 401, and a
 * null result from the Sub2API forwarder becomes 400 with a hint to configure an API key.
 * Otherwise the upstream status code and body bytes are relayed, with the content type mapped
 * through the server.
 */
package com.rainy.token.data.proxy

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

/** 把 Sub2API 模型列表的上游结果透传成 HTTP 响应。 */
internal suspend fun RoutingContext.modelsRoute(
    server: KtorLocalProxyServer,
    apiKey: String,
    sub2Api: Sub2ApiChatProxy,
) {
    if (!server.authorized(call, apiKey)) {
        call.respond(HttpStatusCode.Unauthorized, server.errorBody("未授权"))
        return
    }
    val r = sub2Api.forwardModels()
    if (r == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            server.errorBody("Sub2API 未配置或未登录，请在设置中填写 API Key"),
        )
        return
    }
    call.respondBytes(
        bytes = r.body,
        contentType = server.contentTypeOf(r.contentType),
        status = HttpStatusCode(r.status, ""),
    )
}
