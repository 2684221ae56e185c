/*
 * Per-provider interface: a kind tag, a suspend model listing, and a chat call that returns a flow
 * of chunks for one account.
 */
package com.rainy.token.data.proxy

import kotlinx.coroutines.flow.Flow

/**
 * 各厂商的"发问"抽象：列出模型，并以流的形式返回对话响应。
 */
interface ProviderAdapter {
    val kind: ProviderKind
    suspend fun models(): List<ProxyModel>
    fun chat(request: ProxyChatRequest, accountId: String): Flow<ProxyChatChunk>
}
