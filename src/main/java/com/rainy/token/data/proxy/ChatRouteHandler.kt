/*
 * Handles a chat request by checking the API key, reading and size-checking the body, choosing a
 * route from the model name, and forwarding the body to one of three chat proxies. A prefixed
 * model name is stripped and written back into the body, and an account is taken from the pool by
 * route kind, region and a conversation id. Streaming requests are piped through from upstream,
 * while the rest get the upstream bytes, status and content type. Network failures become 502,
 * other exceptions become 500, and cancellation is rethrown.
 */
package com.rainy.token.data.proxy

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.server.routing.RoutingContext

import java.io.IOException
import java.util.concurrent.CancellationException

class ChatRouteHandler(
    private val server: KtorLocalProxyServer,
    private val apiKey: String,
    private val router: ProviderRouter,
    private val pool: AccountPool,
    private val workBuddy: WorkBuddyChatProxy,
    private val trae: TraeChatProxy,
    private val sub2Api: Sub2ApiChatProxy
) {
    // chat 路由的处理流程：鉴权 → 收包 → 按 router 分流 → 转发。
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        if (!server.authorized(call, apiKey)) {
            call.respond(HttpStatusCode.Unauthorized, server.errorBody("未授权"))
            return
        }
        val rawBody = call.receiveText()
        // 请求体上限 10 MiB（按字符数计）
        if (rawBody.length > KtorLocalProxyServer.MAX_REQUEST_BYTES) {
            call.respond(HttpStatusCode(413, ""), server.errorBody("请求体过大"))
            return
        }
        val model = server.extractModel(rawBody)
        // The route is chosen from the model name before its prefix is stripped, so the prefix can
        // select the provider.
        val route = router.route(model)
        val upstreamModel = server.stripModelPrefix(model)
        // The body is rewritten only when stripping changed the name, so an unprefixed request is
        // forwarded unchanged.
        val body = if (upstreamModel != model) {
            server.rewriteModelBody(rawBody, upstreamModel)
        } else {
            rawBody
        }
        // The conversation id is taken from the header first, then from the body, so the pool can
        // keep one conversation on one account.
        val conversationId = call.request.headers["X-Conversation-Id"] ?: server.extractUser(rawBody)
        val account = pool.next(route.kind, route.region, conversationId)
        // The account id may be null; each proxy receives it as-is.
        val accountId = account?.accountId
        try {
            val kind = route.kind
            if (server.extractStream(body)) {
                val stream = when (kind) {
                    ProviderKind.WORKBUDDY_CN, ProviderKind.WORKBUDDY_INTL ->
                        workBuddy.openStreamingChat(body, accountId, route.region)
                    ProviderKind.TRAE_CN, ProviderKind.TRAE_INTL ->
                        trae.openStreamingChat(body, accountId, route.region)
                    else -> sub2Api.openStreamingChat(body, accountId)
                }
                // A null stream means the provider is not set up, so the client gets 400 rather
                // than a gateway error.
                if (stream == null) {
                    call.respond(HttpStatusCode.BadRequest, server.errorBody("${kind.displayName} 未配置或未登录，请先在设置中配置"))
                    return
                }
                // The upstream status and content type pass straight through. Headers are sent
                // before pipeUpstream runs, so a failure mid-stream can no longer change the status.
                call.respondOutputStream(server.contentTypeOf(stream.contentType), HttpStatusCode(stream.status, "")) {
                    pipeUpstream(stream)
                }
                return
            }
            val result = when (kind) {
                ProviderKind.WORKBUDDY_CN, ProviderKind.WORKBUDDY_INTL ->
                    workBuddy.forwardChat(body, accountId, route.region)
                ProviderKind.TRAE_CN, ProviderKind.TRAE_INTL ->
                    trae.forwardChat(body, accountId, route.region)
                else -> sub2Api.forwardChat(body, accountId)
            }
            if (result != null) {
                call.respondBytes(
                    result.body,
                    server.contentTypeOf(result.contentType),
                    HttpStatusCode(result.status, "")
                )
            } else {
                call.respond(HttpStatusCode.BadRequest, server.errorBody("${kind.displayName} 未配置或未登录，请先在设置中配置"))
            }
        } catch (e: IOException) {
            val detail = e.message ?: "未知错误"
            call.respond(HttpStatusCode.BadGateway, server.errorBody("上游网络错误：$detail"))
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation from being reported as a 500.
            if (e is CancellationException) throw e
            val detail = e.message ?: "未知错误"
            call.respond(HttpStatusCode.InternalServerError, server.errorBody("网关内部错误：$detail"))
        }
    }
}
