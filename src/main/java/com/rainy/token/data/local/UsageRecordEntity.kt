/*
 * Defines the usage_records row and the aggregate row type that UsageDao's totals queries map
 * into.
 */
package com.rainy.token.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * 一条用量记录（表 `usage_records`），字段名与同步接口返回的 JSON 一致。
 * [workspaceId] 为 OpenCode Go 的 workspace ID，CommandCode Go 固定为 "commandcode"。
 * [cost] 按 1e8 缩放存储（1 美元 = 100_000_000）。
 */
@Serializable
@Entity(
    tableName = "usage_records",
    indices = [
        Index(value = ["workspaceId", "timeCreated"]),
        Index(value = ["workspaceId", "model"]),
        Index(value = ["id"], unique = true),
    ],
)
/**
 * Every field except id has a default, so a record decoded from JSON with missing fields gets
 * empty strings and zeros. The two composite indexes cover the workspaceId filters, together with
 * timeCreated and model, that UsageDao's queries use. id is both the primary key and uniquely
 * indexed, and the insert's OR IGNORE conflicts on it.
 */
data class UsageRecordEntity(
    @PrimaryKey val id: String,
    val workspaceId: String = "",
    val timeCreated: Long = 0,
    val timeUpdated: Long = 0,
    val model: String = "",
    val provider: String = "",
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val reasoningTokens: Long = 0,
    val cacheReadTokens: Long = 0,
    val cacheWrite5mTokens: Long = 0,
    val cacheWrite1hTokens: Long = 0,
    val cost: Long = 0,
    val keyId: String = "",
    val sessionId: String = "",
    val enrichmentPlan: String = "",
)

/**
 * 按模型（或全部记录，此时 [model] 为空）汇总的用量。缓存写入 = 5m + 1h 两列之和。
 */
data class UsageTotals(
    val model: String,
    val requests: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val reasoningTokens: Long,
    val cacheReadTokens: Long,
    val cacheWriteTokens: Long,
    val totalCost: Long,
)
