/*
 * Declares the "secure_storage" preferences DataStore, reachable from any Context through a
 * delegated extension property.
 */
package com.rainy.token.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.secureStorageDataStore: DataStore<Preferences> by preferencesDataStore("secure_storage")
