/*
 * Serializable account record; every field except id has a default, so input that lacks those
 * fields still decodes.
 */
package com.rainy.token.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ServiceAccountInfo(
    val id: String,
    val label: String? = null,         // 显示名
    val isDefault: Boolean = false,    // 是否默认账户
    val createdAt: Long = 0L           // 创建时间戳
)
