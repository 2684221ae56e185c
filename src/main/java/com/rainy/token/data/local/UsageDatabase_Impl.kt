package com.rainy.token.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UsageDatabase_Impl : UsageDatabase() {
  /**
   * Built only on the first usageDao() call; Kotlin's default lazy is synchronized, so concurrent
   * first callers still share a single UsageDao_Impl bound to this database.
   */
  private val _usageDao: Lazy<UsageDao> = lazy {
    UsageDao_Impl(this)
  }

  /**
   * The returned delegate is what Room uses to create, open, migrate and check the schema, so
   * every statement in createAllTables must match the expectations listed in onValidateSchema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash passed here must stay identical to the value written into room_master_table
    // in createAllTables, since Room compares the stored identity hash with this one when opening
    // the file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "8d33827f104cec172621337195a42785", "e8eb3ee899f7335e7a199b8569686fe1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // All sixteen columns are NOT NULL and id is the TEXT primary key; IF NOT EXISTS makes
        // rerunning the statement on an existing file a no-op.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage_records` (`id` TEXT NOT NULL, `workspaceId` TEXT NOT NULL, `timeCreated` INTEGER NOT NULL, `timeUpdated` INTEGER NOT NULL, `model` TEXT NOT NULL, `provider` TEXT NOT NULL, `inputTokens` INTEGER NOT NULL, `outputTokens` INTEGER NOT NULL, `reasoningTokens` INTEGER NOT NULL, `cacheReadTokens` INTEGER NOT NULL, `cacheWrite5mTokens` INTEGER NOT NULL, `cacheWrite1hTokens` INTEGER NOT NULL, `cost` INTEGER NOT NULL, `keyId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `enrichmentPlan` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_usage_records_workspaceId_timeCreated` ON `usage_records` (`workspaceId`, `timeCreated`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_usage_records_workspaceId_model` ON `usage_records` (`workspaceId`, `model`)")
        // This unique index must also appear, with unique set to true, in the index set built in
        // onValidateSchema, or validation reports a mismatch.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_usage_records_id` ON `usage_records` (`id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row with id 42, so recreating tables overwrites the
        // stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d33827f104cec172621337195a42785')")
      }

      // Only usage_records is dropped; room_master_table is left for createAllTables to overwrite.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `usage_records`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Registers the invalidation tracker on each opened connection, so observers of
      // usage_records are told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration steps; with no FTS tables declared there are no sync triggers to
      // remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo by hand, reads the actual one from the open connection and
      // compares them; a false result carries both descriptions so the error shows exactly which
      // column or index differs.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUsageRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, position in the primary key (1 for id, 0 for
        // every other column) and a null default.
        _columnsUsageRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsUsageRecords.put("workspaceId", TableInfo.Column("workspaceId", "TEXT", true, 0,
            null, 1))
        _columnsUsageRecords.put("timeCreated", TableInfo.Column("timeCreated", "INTEGER", true, 0,
            null, 1))
        _columnsUsageRecords.put("timeUpdated", TableInfo.Column("timeUpdated", "INTEGER", true, 0,
            null, 1))
        _columnsUsageRecords.put("model", TableInfo.Column("model", "TEXT", true, 0, null, 1))
        _columnsUsageRecords.put("provider", TableInfo.Column("provider", "TEXT", true, 0, null, 1))
        _columnsUsageRecords.put("inputTokens", TableInfo.Column("inputTokens", "INTEGER", true, 0,
            null, 1))
        _columnsUsageRecords.put("outputTokens", TableInfo.Column("outputTokens", "INTEGER", true,
            0, null, 1))
        _columnsUsageRecords.put("reasoningTokens", TableInfo.Column("reasoningTokens", "INTEGER",
            true, 0, null, 1))
        _columnsUsageRecords.put("cacheReadTokens", TableInfo.Column("cacheReadTokens", "INTEGER",
            true, 0, null, 1))
        _columnsUsageRecords.put("cacheWrite5mTokens", TableInfo.Column("cacheWrite5mTokens",
            "INTEGER", true, 0, null, 1))
        _columnsUsageRecords.put("cacheWrite1hTokens", TableInfo.Column("cacheWrite1hTokens",
            "INTEGER", true, 0, null, 1))
        _columnsUsageRecords.put("cost", TableInfo.Column("cost", "INTEGER", true, 0, null, 1))
        _columnsUsageRecords.put("keyId", TableInfo.Column("keyId", "TEXT", true, 0, null, 1))
        _columnsUsageRecords.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            1))
        _columnsUsageRecords.put("enrichmentPlan", TableInfo.Column("enrichmentPlan", "TEXT", true,
            0, null, 1))
        // Left empty, so any foreign key present on the real table makes the comparison fail.
        val _foreignKeysUsageRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, uniqueness, indexed columns and their sort orders, which must
        // line up with the CREATE INDEX statements above.
        _indicesUsageRecords.add(TableInfo.Index("index_usage_records_workspaceId_timeCreated",
            false, listOf("workspaceId", "timeCreated"), listOf("ASC", "ASC")))
        _indicesUsageRecords.add(TableInfo.Index("index_usage_records_workspaceId_model", false,
            listOf("workspaceId", "model"), listOf("ASC", "ASC")))
        _indicesUsageRecords.add(TableInfo.Index("index_usage_records_id", true, listOf("id"),
            listOf("ASC")))
        val _infoUsageRecords: TableInfo = TableInfo("usage_records", _columnsUsageRecords,
            _foreignKeysUsageRecords, _indicesUsageRecords)
        val _existingUsageRecords: TableInfo = read(connection, "usage_records")
        // Equality covers columns, foreign keys and indices together; for example a cost column
        // stored without NOT NULL gives notNull false on the found side and returns an invalid
        // result.
        if (!_infoUsageRecords.equals(_existingUsageRecords)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |usage_records(com.rainy.token.data.local.UsageRecordEntity).
              | Expected:
              |${_infoUsageRecords}
              | Found:
              |${_existingUsageRecords}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty because no shadow tables or views exist; usage_records is the only table
    // whose changes are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "usage_records")
  }

  public override fun clearAllTables() {
    // false states that there are no foreign keys, so clearing needs no foreign-key handling and
    // only usage_records is emptied.
    super.performClear(false, "usage_records")
  }

  /**
   * Maps each DAO class to the converter classes it requires so Room can check that they were
   * supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UsageDao::class, UsageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migrations are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so any version upgrade depends on migrations supplied elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO instance.
   */
  public override fun usageDao(): UsageDao = _usageDao.value
}
