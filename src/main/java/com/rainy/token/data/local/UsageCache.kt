package com.rainy.token.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Name must stay distinct; two DataStores on one file fail at runtime.
 */
val Context.usageCacheDataStore: DataStore<Preferences> by preferencesDataStore("usage_cache")
