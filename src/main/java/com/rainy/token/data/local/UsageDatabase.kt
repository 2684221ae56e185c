/*
 * Room database with one table, usage_records, at schema version 1; usageDao gives access to it.
 */
package com.rainy.token.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

/** 用量记录库；实现为手写的 [UsageDatabase_Impl]。 */
@Database(entities = [UsageRecordEntity::class], version = 1, exportSchema = false)
abstract class UsageDatabase : RoomDatabase() {
    abstract fun usageDao(): UsageDao
}
