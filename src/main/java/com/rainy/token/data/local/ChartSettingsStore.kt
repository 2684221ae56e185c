/*
 * Persists one integer, the usage chart's day range, in its own preferences DataStore. rangeDays
 * reads a single snapshot and setRangeDays overwrites the value.
 */
package com.rainy.token.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

private val Context.chartSettingsDataStore: DataStore<Preferences> by preferencesDataStore("chart_settings")

/** 用量图表的时间范围：最近 N 天，0 表示全部。 */
@Singleton
class ChartSettingsStore @Inject constructor(@ApplicationContext private val context: Context) {
    // Returns 7 until setRangeDays has stored a value.
    suspend fun rangeDays(): Int = context.chartSettingsDataStore.data.first()[RANGE_DAYS] ?: DEFAULT_RANGE_DAYS

    suspend fun setRangeDays(days: Int) {
        // The value is stored unchecked, so 0 (all records) and any other int are kept as given.
        context.chartSettingsDataStore.edit { it[RANGE_DAYS] = days }
    }

    companion object {
        const val DEFAULT_RANGE_DAYS = 7
        private val RANGE_DAYS = intPreferencesKey("range_days")
    }
}
