package com.rainy.token.data.repository

import kotlinx.serialization.Serializable

/**
 * 单个模型用量行。
 *
 * @property model 模型 ID
 * @property name 模型显示名
 * @property cost 成本
 * @property quotaCost 额度成本
 * @property multiplier 倍率，默认 1.0
 * @property estimated 成本是否为估算值
 * @property contributionPercent 当前窗口贡献百分比
 */
@Serializable
data class ModelUsageRow(
    val model: String = "",
    val name: String = "",
    val cost: Long = 0,
    val quotaCost: Long = 0,
    val multiplier: Double = 1.0,
    val estimated: Boolean = false,
    val contributionPercent: Double = 0.0
)
