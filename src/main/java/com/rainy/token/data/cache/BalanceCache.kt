/*
 * Stores the last successful balance for each service and account as JSON in its own preferences
 * DataStore, stamped with the time it was saved. put encodes and writes one entry. get reads the
 * current snapshot once and decodes it. Both derive the same key from the service and the account
 * id.
 */
package com.rainy.token.data.cache

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private val Context.balanceCacheDataStore: DataStore<Preferences> by preferencesDataStore("balance_cache")

/** 最近一次成功查询到的余额及其获取时间。 */
@Serializable
data class CachedBalance(val balance: ServiceBalance, val fetchedAt: Long)

/**
 * 按服务与账户持久化最近一次余额，供离线展示与“上次更新于”。
 * 键为 `<storageKey>` 或 `<storageKey>:<accountId>`。
 */
@Singleton
class BalanceCache @Inject constructor(@ApplicationContext private val context: Context) {
    // Unknown keys are ignored, so entries written with extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun put(service: ServiceType, balance: ServiceBalance, accountId: String? = null) {
        val entry = CachedBalance(balance, System.currentTimeMillis())
        context.balanceCacheDataStore.edit { it[key(service, accountId)] = json.encodeToString(CachedBalance.serializer(), entry) }
    }

    suspend fun get(service: ServiceType, accountId: String? = null): CachedBalance? {
        // A missing key returns null, and a value that fails to decode also returns null instead
        // of throwing.
        val raw = context.balanceCacheDataStore.data.first()[key(service, accountId)] ?: return null
        return runCatching { json.decodeFromString(CachedBalance.serializer(), raw) }.getOrNull()
    }

    // A blank account id counts as none, so " " and null share the service-only key.
    private fun key(service: ServiceType, accountId: String?) =
        stringPreferencesKey(if (accountId.isNullOrBlank()) service.storageKey else "${service.storageKey}:$accountId")
}
