package com.rainy.token.domain.model

import com.rainy.token.domain.service.ServiceType
import kotlinx.serialization.Serializable

/**
 * 一次余额查询的结果。被 BalanceCache 序列化保存，新字段需有默认值。
 * [extras] 存放服务特有的展示项（如 "model:*"、"wb_detail_raw"）。
 */
@Serializable
data class ServiceBalance(
    val serviceType: ServiceType,
    val amount: Double,
    val unit: String,
    val isValid: Boolean,
    val totalSpent: Double? = null,
    val totalQuota: Double? = null,
    val extras: Map<String, String> = emptyMap(),
    val sub2UsageDetail: Sub2UsageDetail? = null,
)
