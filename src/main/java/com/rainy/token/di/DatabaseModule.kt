package com.rainy.token.di

import android.content.Context
import androidx.room.Room
import com.rainy.token.data.local.UsageDao
import com.rainy.token.data.local.UsageDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /** 用量记录库，整个进程一份。 */
    @Provides
    @Singleton
    fun usageDatabase(@ApplicationContext context: Context): UsageDatabase =
        Room.databaseBuilder(context, UsageDatabase::class.java, "usage_records.db").build()

    @Provides
    fun usageDao(database: UsageDatabase): UsageDao = database.usageDao()
}
