/*
 * Implements UsageDao on Room's SQLiteStatement API. Every method runs inside performSuspending on
 * the given database, prepares its SQL, binds workspaceId and any time bound, steps through the
 * rows and closes the statement in finally. Inserts go through one EntityInsertAdapter built in
 * init. Both totals queries share readUsageTotals, which reads columns by position, while
 * recordsSince looks its columns up by name. Each SQL string matches the one in UsageDao's
 * annotation.
 */
package com.rainy.token.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UsageDao_Impl(
  __db: RoomDatabase,
) : UsageDao {
  /**
   * Database that every method passes to performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insertAll call.
   */
  private val __insertAdapterOfUsageRecordEntity: EntityInsertAdapter<UsageRecordEntity>
  init {
    this.__db = __db
    // An anonymous adapter supplies the insert SQL and the per-entity binding that
    // insertAndReturnIdsList applies to each record.
    this.__insertAdapterOfUsageRecordEntity = object : EntityInsertAdapter<UsageRecordEntity>() {
      // OR IGNORE: a record whose id is already stored keeps its row, and its id comes back as -1.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `usage_records` (`id`,`workspaceId`,`timeCreated`,`timeUpdated`,`model`,`provider`,`inputTokens`,`outputTokens`,`reasoningTokens`,`cacheReadTokens`,`cacheWrite5mTokens`,`cacheWrite1hTokens`,`cost`,`keyId`,`sessionId`,`enrichmentPlan`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity. Indexes 1 to 16 follow the column list in createQuery, so adding or
      // reordering a column means changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: UsageRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindLong(3, entity.timeCreated)
        statement.bindLong(4, entity.timeUpdated)
        statement.bindText(5, entity.model)
        statement.bindText(6, entity.provider)
        statement.bindLong(7, entity.inputTokens)
        statement.bindLong(8, entity.outputTokens)
        statement.bindLong(9, entity.reasoningTokens)
        statement.bindLong(10, entity.cacheReadTokens)
        statement.bindLong(11, entity.cacheWrite5mTokens)
        statement.bindLong(12, entity.cacheWrite1hTokens)
        // cost is bound as the scaled Long, not as a decimal amount.
        statement.bindLong(13, entity.cost)
        statement.bindText(14, entity.keyId)
        statement.bindText(15, entity.sessionId)
        statement.bindText(16, entity.enrichmentPlan)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so a batch that throws is rolled
   * back as a whole. The returned list holds one id per record, in input order.
   */
  public override suspend fun insertAll(records: List<UsageRecordEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfUsageRecordEntity.insertAndReturnIdsList(_connection, records)
    _result
  }

  public override suspend fun count(workspaceId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM usage_records WHERE workspaceId = ?"
    // Read-only and outside a transaction, like every query below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, workspaceId)
        val _result: Int
        // COUNT(*) returns one row even for an unknown workspace; the else branch gives 0 if no
        // row comes back. The Long is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestTimeCreated(workspaceId: String): Long? {
    val _sql: String = "SELECT MAX(timeCreated) FROM usage_records WHERE workspaceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, workspaceId)
        val _result: Long?
        // MAX over no rows gives one row holding NULL.
        if (_stmt.step() && !_stmt.isNull(0)) {
          // Any stored record makes MAX non-null, e.g. timeCreated values 100 and 250 return 250.
          _result = _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recordsSince(workspaceId: String, since: Long): List<UsageRecordEntity> {
    val _sql: String = "SELECT * FROM usage_records WHERE workspaceId = ? AND timeCreated >= ? ORDER BY timeCreated DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, workspaceId)
        // The bound is inclusive: a record created exactly at since is returned.
        _stmt.bindLong(2, since)
        // Column positions are looked up by name once, before the loop, so the column order of
        // SELECT * does not matter. A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspaceId")
        val _columnIndexOfTimeCreated: Int = getColumnIndexOrThrow(_stmt, "timeCreated")
        val _columnIndexOfTimeUpdated: Int = getColumnIndexOrThrow(_stmt, "timeUpdated")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfInputTokens: Int = getColumnIndexOrThrow(_stmt, "inputTokens")
        val _columnIndexOfOutputTokens: Int = getColumnIndexOrThrow(_stmt, "outputTokens")
        val _columnIndexOfReasoningTokens: Int = getColumnIndexOrThrow(_stmt, "reasoningTokens")
        val _columnIndexOfCacheReadTokens: Int = getColumnIndexOrThrow(_stmt, "cacheReadTokens")
        val _columnIndexOfCacheWrite5mTokens: Int = getColumnIndexOrThrow(_stmt, "cacheWrite5mTokens")
        val _columnIndexOfCacheWrite1hTokens: Int = getColumnIndexOrThrow(_stmt, "cacheWrite1hTokens")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfEnrichmentPlan: Int = getColumnIndexOrThrow(_stmt, "enrichmentPlan")
        val _result: MutableList<UsageRecordEntity> = mutableListOf()
        // Builds one entity per row, newest first as ORDER BY timeCreated DESC gives them; no
        // matching rows gives an empty list.
        while (_stmt.step()) {
          // Arguments are positional and must follow the UsageRecordEntity constructor order.
          val _item: UsageRecordEntity = UsageRecordEntity(
              _stmt.getText(_columnIndexOfId),
              _stmt.getText(_columnIndexOfWorkspaceId),
              _stmt.getLong(_columnIndexOfTimeCreated),
              _stmt.getLong(_columnIndexOfTimeUpdated),
              _stmt.getText(_columnIndexOfModel),
              _stmt.getText(_columnIndexOfProvider),
              _stmt.getLong(_columnIndexOfInputTokens),
              _stmt.getLong(_columnIndexOfOutputTokens),
              _stmt.getLong(_columnIndexOfReasoningTokens),
              _stmt.getLong(_columnIndexOfCacheReadTokens),
              _stmt.getLong(_columnIndexOfCacheWrite5mTokens),
              _stmt.getLong(_columnIndexOfCacheWrite1hTokens),
              _stmt.getLong(_columnIndexOfCost),
              _stmt.getText(_columnIndexOfKeyId),
              _stmt.getText(_columnIndexOfSessionId),
              _stmt.getText(_columnIndexOfEnrichmentPlan))
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one UsageTotals whose model is the empty string and whose counts cover all of the
   * workspace's records.
   */
  public override suspend fun totals(workspaceId: String): UsageTotals {
    val _sql: String = "SELECT '' AS model, COUNT(*) AS requests, COALESCE(SUM(inputTokens), 0) AS inputTokens, COALESCE(SUM(outputTokens), 0) AS outputTokens, COALESCE(SUM(reasoningTokens), 0) AS reasoningTokens, COALESCE(SUM(cacheReadTokens), 0) AS cacheReadTokens, COALESCE(SUM(cacheWrite5mTokens + cacheWrite1hTokens), 0) AS cacheWriteTokens, COALESCE(SUM(cost), 0) AS totalCost FROM usage_records WHERE workspaceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, workspaceId)
        // An aggregate without GROUP BY always yields exactly one row.
        _stmt.step()
        readUsageTotals(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one UsageTotals per distinct model, highest summed cost first. A workspace with no
   * records yields an empty list, because GROUP BY produces no groups.
   */
  public override suspend fun modelTotals(workspaceId: String): List<UsageTotals> {
    val _sql: String = "SELECT model, COUNT(*) AS requests, SUM(inputTokens) AS inputTokens, SUM(outputTokens) AS outputTokens, SUM(reasoningTokens) AS reasoningTokens, SUM(cacheReadTokens) AS cacheReadTokens, SUM(cacheWrite5mTokens + cacheWrite1hTokens) AS cacheWriteTokens, SUM(cost) AS totalCost FROM usage_records WHERE workspaceId = ? GROUP BY model ORDER BY totalCost DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, workspaceId)
        val _result: MutableList<UsageTotals> = mutableListOf()
        // Rows arrive already sorted by the SQL, and the list keeps that order.
        while (_stmt.step()) {
          _result.add(readUsageTotals(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** Reads the current row of a totals query; both queries select the same columns in this order. */
  private fun readUsageTotals(_stmt: SQLiteStatement): UsageTotals = UsageTotals(
      _stmt.getText(0),
      _stmt.getLong(1).toInt(),
      _stmt.getLong(2),
      _stmt.getLong(3),
      _stmt.getLong(4),
      _stmt.getLong(5),
      _stmt.getLong(6),
      _stmt.getLong(7))

  public companion object {
    // No type converters are listed, because every column maps to a String or a Long.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
