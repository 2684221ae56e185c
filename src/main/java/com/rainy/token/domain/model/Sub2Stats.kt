package com.rainy.token.domain.model

import kotlinx.serialization.Serializable

/** Sub2API 面板按模型聚合的用量。 */
@Serializable
data class Sub2ModelStat(
    val model: String,
    val requests: Long = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val totalTokens: Long = 0,
    val cost: Double = 0.0,
)

/** Sub2API 面板按天（或按小时，date 为 "HH:00"）聚合的用量。 */
@Serializable
data class Sub2DailyUsage(
    val date: String,
    val requests: Long = 0,
    val totalTokens: Long = 0,
    val cost: Double = 0.0,
)
