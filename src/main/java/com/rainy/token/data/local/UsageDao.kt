/*
 * Declares the queries on usage records, each scoped to one workspaceId: bulk insert, row count,
 * newest creation time, records since a time, and token and cost totals for the whole workspace or
 * for each model.
 */
package com.rainy.token.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** `usage_records` 的读写；实现为手写的 [UsageDao_Impl]。 */
@Dao
interface UsageDao {
    /** 已存在的 id 被忽略，其位置返回 -1。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(records: List<UsageRecordEntity>): List<Long>

    /**
     * Number of stored records for the workspace, or zero when it has none.
     */
    @Query("SELECT COUNT(*) FROM usage_records WHERE workspaceId = ?")
    suspend fun count(workspaceId: String): Int

    /** 没有记录时为 null。 */
    @Query("SELECT MAX(timeCreated) FROM usage_records WHERE workspaceId = ?")
    suspend fun latestTimeCreated(workspaceId: String): Long?

    /** 新的在前。 */
    @Query("SELECT * FROM usage_records WHERE workspaceId = ? AND timeCreated >= ? ORDER BY timeCreated DESC")
    suspend fun recordsSince(workspaceId: String, since: Long): List<UsageRecordEntity>

    /**
     * COALESCE turns the NULL sums of an empty workspace into 0, so the single row still maps onto
     * UsageTotals; e.g. no records gives requests 0 and every sum 0. The constant '' fills the
     * model column so the row has the same shape as a modelTotals row.
     */
    @Query("SELECT '' AS model, COUNT(*) AS requests, COALESCE(SUM(inputTokens), 0) AS inputTokens, COALESCE(SUM(outputTokens), 0) AS outputTokens, COALESCE(SUM(reasoningTokens), 0) AS reasoningTokens, COALESCE(SUM(cacheReadTokens), 0) AS cacheReadTokens, COALESCE(SUM(cacheWrite5mTokens + cacheWrite1hTokens), 0) AS cacheWriteTokens, COALESCE(SUM(cost), 0) AS totalCost FROM usage_records WHERE workspaceId = ?")
    suspend fun totals(workspaceId: String): UsageTotals

    /** 花费高的在前。 */
    @Query("SELECT model, COUNT(*) AS requests, SUM(inputTokens) AS inputTokens, SUM(outputTokens) AS outputTokens, SUM(reasoningTokens) AS reasoningTokens, SUM(cacheReadTokens) AS cacheReadTokens, SUM(cacheWrite5mTokens + cacheWrite1hTokens) AS cacheWriteTokens, SUM(cost) AS totalCost FROM usage_records WHERE workspaceId = ? GROUP BY model ORDER BY totalCost DESC")
    suspend fun modelTotals(workspaceId: String): List<UsageTotals>
}
