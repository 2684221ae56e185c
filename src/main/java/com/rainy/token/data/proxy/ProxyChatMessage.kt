/*
 * One chat message: only role is required, while content, tool-call data and name default to null.
 */
package com.rainy.token.data.proxy

import kotlinx.serialization.json.JsonElement

data class ProxyChatMessage(
    val role: String,
    val content: String? = null,
    val toolCalls: List<JsonElement>? = null,
    val toolCallId: String? = null,
    val name: String? = null
)
