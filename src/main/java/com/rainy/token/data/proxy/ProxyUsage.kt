/*
 * Holds the prompt, completion and total token counts; each stays null when it is not given.
 */
package com.rainy.token.data.proxy

data class ProxyUsage(
    val promptTokens: Long? = null,
    val completionTokens: Long? = null,
    val totalTokens: Long? = null,
)
