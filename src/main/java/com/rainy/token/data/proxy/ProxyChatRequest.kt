/*
 * Chat request parameters: streaming defaults to off and messages to empty, while tools, tool
 * choice, reasoning effort and token limit default to null.
 */
package com.rainy.token.data.proxy

import kotlinx.serialization.json.JsonElement

data class ProxyChatRequest(
    val model: String,
    val messages: List<ProxyChatMessage> = emptyList(),
    val stream: Boolean = false,
    val tools: List<JsonElement>? = null,
    val toolChoice: JsonElement? = null,
    val reasoningEffort: String? = null,
    val maxTokens: Int? = null
)
