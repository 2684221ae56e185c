/*
 * Gives suspend access to usage data, keyed by workspace ID. Record inserts and queries go
 * straight to UsageDao. dailyUsage regroups raw records in memory by the device's local date. Sync
 * timestamps are kept apart from the records, as one Long preferences key per workspace.
 */
package com.rainy.token.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * The delegate backs this property with the "usage_cache" file; only last-sync timestamps are
 * written to it here.
 */
val Context.usageCacheDataStore: DataStore<Preferences> by preferencesDataStore("usage_cache")

/** 一天（本地时区）的用量；[dayStart] 为当天 0 点的毫秒时间戳，[cacheTokens] 含缓存读与写。 */
data class DailyUsage(
    val dayStart: Long,
    val requests: Int,
    val inputTokens: Long,
    val outputTokens: Long,
    val cacheTokens: Long,
    val totalCost: Long,
) {
    // Cache tokens count toward the total: 100 input, 50 output and 30 cache tokens give 180.
    val totalTokens: Long get() = inputTokens + outputTokens + cacheTokens
}

/**
 * 用量数据的读写入口：记录存于 Room（[UsageDao]），每个 workspace 的上次同步时间存于 [usageCacheDataStore]。
 * workspace 为 OpenCode Go 的 workspace ID，或 CommandCode Go 的 "commandcode"。
 */
@Singleton
class UsageCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val usageDao: UsageDao,
) {
    /** 写入记录，返回真正新增的条数；id 已存在的记录不计。 */
    suspend fun insertRecords(records: List<UsageRecordEntity>): Int =
        if (records.isEmpty()) 0 else usageDao.insertAll(records).count { it != -1L }

    suspend fun recordCount(workspaceId: String): Int = usageDao.count(workspaceId)

    /** 最新一条记录的创建时间；没有记录时为 0。 */
    suspend fun latestTimeCreated(workspaceId: String): Long = usageDao.latestTimeCreated(workspaceId) ?: 0

    /** 全部记录的合计；没有记录时为 null。 */
    suspend fun overview(workspaceId: String): UsageTotals? = usageDao.totals(workspaceId).takeIf { it.requests > 0 }

    /** 按模型合计，花费高的在前。 */
    suspend fun modelTotals(workspaceId: String): List<UsageTotals> = usageDao.modelTotals(workspaceId)

    /** [since] 起（含）的记录，新的在前。 */
    suspend fun records(workspaceId: String, since: Long = 0): List<UsageRecordEntity> =
        usageDao.recordsSince(workspaceId, since)

    /** [since] 起按本地日期合计，早的在前；没有记录的日子不出现。 */
    suspend fun dailyUsage(workspaceId: String, since: Long = 0): List<DailyUsage> {
        // The zone is read on each call, so changing the device zone between calls can move
        // records to a different day.
        val zone = ZoneId.systemDefault()
        // Records are grouped by local calendar date, so records at 23:30 and 00:10 local time
        // land on different days. groupBy keeps the newest-first order from records(), so the
        // final sortedBy is what puts the days in ascending order.
        return records(workspaceId, since)
            .groupBy { Instant.ofEpochMilli(it.timeCreated).atZone(zone).toLocalDate() }
            .map { (day, list) ->
                DailyUsage(
                    dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli(),
                    requests = list.size,
                    inputTokens = list.sumOf { it.inputTokens },
                    outputTokens = list.sumOf { it.outputTokens },
                    cacheTokens = list.sumOf { it.cacheReadTokens + it.cacheWrite5mTokens + it.cacheWrite1hTokens },
                    totalCost = list.sumOf { it.cost },
                )
            }
            .sortedBy { it.dayStart }
    }

    /** 上次同步成功的时间；从未同步为 0。 */
    suspend fun lastSyncAt(workspaceId: String): Long =
        context.usageCacheDataStore.data.first()[lastSyncKey(workspaceId)] ?: 0

    /**
     * Overwrites any earlier value with the given milliseconds, without checking that time moves
     * forward.
     */
    suspend fun setLastSyncAt(workspaceId: String, at: Long) {
        context.usageCacheDataStore.edit { it[lastSyncKey(workspaceId)] = at }
    }

    /**
     * The key name embeds the workspace ID, so each workspace, including "commandcode", keeps its
     * own entry.
     */
    private fun lastSyncKey(workspaceId: String) = longPreferencesKey("last_sync_at_$workspaceId")
}
