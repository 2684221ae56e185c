/*
 * Models streamed chat output as a closed set of events: partial Delta pieces, a final Done with
 * optional usage, or an Error.
 */
package com.rainy.token.data.proxy

import kotlinx.serialization.json.JsonElement

sealed interface ProxyChatChunk {
    /**
     * Every field defaults to null, so one Delta may carry text, reasoning, tool calls, or any
     * mix.
     */
    data class Delta(
        val text: String? = null,
        val reasoning: String? = null,
        val toolCalls: List<JsonElement>? = null
    ) : ProxyChatChunk

    data class Done(
        val text: String? = null,
        val usage: ProxyUsage? = null
    ) : ProxyChatChunk

    data class Error(
        val message: String,
        val code: Int? = null
    ) : ProxyChatChunk
}
