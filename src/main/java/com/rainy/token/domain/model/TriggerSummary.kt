package com.rainy.token.domain.model

/** 一次触发测试（发一条对话请求）的解析结果。 */
data class TriggerSummary(
    val model: String?,
    val replyContent: String?,
    val promptTokens: String? = null,
    val completionTokens: String? = null,
    val totalTokens: String? = null,
    val responseId: String? = null,
    val isError: Boolean = false,
)
