/*
 * Keeps service credentials as JSON strings in the secure_storage preferences DataStore. For
 * multi-account services it also keeps a JSON list of ServiceAccountInfo holding ids, labels and
 * the default flag. Reads take one snapshot of the store. Writes go through edit, so reading the
 * account list and writing it back happen in one update. The status methods decode the credential
 * and derive NOT_CONFIGURED, EXPIRED or OK from it, and readLocalStates pairs that status with the
 * BalanceCache entry keyed by the same account id.
 */
package com.rainy.token.data.repository

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.cache.CachedBalance
import com.rainy.token.data.local.secureStorageDataStore
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.model.ServiceAccountInfo
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 各服务凭证的本地存储（"secure_storage" DataStore）。
 *
 * 单账户服务存于 `cred_<storageKey>`；多账户服务（[ServiceType.isMultiAccount]）的账户列表存于
 * `accounts_<storageKey>`，每个账户的凭证存于 `cred_<storageKey>:<accountId>`。
 * 多账户服务中，空的 accountId 指默认账户（读取时）或新账户（保存时）。
 */
@Singleton
class CredentialRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val balanceCache: BalanceCache,
) {
    /** 一个服务的本地状态：默认账户的凭证状态与缓存余额。 */
    data class LocalState(val status: CredentialStatus, val cachedBalance: CachedBalance?)

    /** 一个账户（单账户服务为 null）的凭证状态。 */
    data class AccountState(val service: ServiceType, val account: ServiceAccountInfo?, val status: CredentialStatus)

    private val json = Json { ignoreUnknownKeys = true }
    private val accountListSerializer = ListSerializer(ServiceAccountInfo.serializer())

    suspend fun get(service: ServiceType, accountId: String? = null): Credential? {
        val prefs = prefs()
        // A multi-account service resolves a missing id to its default account and returns null
        // when it has no accounts. A single-account service always uses the unsuffixed key.
        val id = if (ServiceType.isMultiAccount(service)) resolveId(prefs, service, accountId) ?: return null else null
        // A stored value that no longer decodes reads as null, as if nothing were configured.
        return prefs[credKey(service, id)]?.let { raw ->
            runCatching { json.decodeFromString(Credential.serializer(), raw) }.getOrNull()
        }
    }

    /**
     * 保存凭证并返回生效的账户 id（单账户服务为空串）。多账户服务中 [accountId] 为空表示新增账户；
     * 第一个账户自动成为默认账户。
     */
    suspend fun save(credential: Credential, accountId: String? = null): String {
        val service = credential.service
        var effectiveId = ""
        context.secureStorageDataStore.edit { prefs ->
            if (ServiceType.isMultiAccount(service)) {
                val accounts = readAccounts(prefs, service)
                // A given id is kept only if it is already listed; an unknown or blank id gets a
                // fresh UUID, so saving with an unlisted id "x" creates a new account under a
                // random id.
                effectiveId = accountId?.takeIf { id -> accounts.any { it.id == id } } ?: UUID.randomUUID().toString()
                // Only new ids are appended, so saving to an existing account replaces its
                // credential without touching the list.
                if (accounts.none { it.id == effectiveId }) {
                    writeAccounts(prefs, service, accounts + ServiceAccountInfo(
                        id = effectiveId,
                        isDefault = accounts.isEmpty(),
                        createdAt = System.currentTimeMillis(),
                    ))
                }
            }
            // For a single-account service effectiveId stays empty, which credKey maps to the
            // unsuffixed key.
            prefs[credKey(service, effectiveId.ifBlank { null })] = json.encodeToString(Credential.serializer(), credential)
        }
        return effectiveId
    }

    suspend fun accountsFor(service: ServiceType): List<ServiceAccountInfo> =
        if (ServiceType.isMultiAccount(service)) readAccounts(prefs(), service) else emptyList()

    suspend fun getDefaultAccount(service: ServiceType): ServiceAccountInfo? =
        accountsFor(service).let { accounts -> accounts.firstOrNull { it.isDefault } ?: accounts.firstOrNull() }

    /**
     * An unknown id leaves the list as it was; otherwise exactly the chosen account is marked
     * default.
     */
    suspend fun setDefaultAccount(service: ServiceType, accountId: String) = editAccounts(service) { accounts ->
        if (accounts.none { it.id == accountId }) accounts else accounts.map { it.copy(isDefault = it.id == accountId) }
    }

    /**
     * A blank label is stored as null.
     */
    suspend fun renameAccount(service: ServiceType, accountId: String, label: String) = editAccounts(service) { accounts ->
        accounts.map { if (it.id == accountId) it.copy(label = label.ifBlank { null }) else it }
    }

    /** 删除一个账户及其凭证；删除的是默认账户时，剩余的第一个账户成为默认。 */
    suspend fun removeAccount(service: ServiceType, accountId: String) {
        context.secureStorageDataStore.edit { prefs ->
            val left = readAccounts(prefs, service).filterNot { it.id == accountId }
            // e.g. with accounts A (default), B and C, removing A leaves B and C with no default,
            // so B becomes the default; removing B keeps A as the default.
            writeAccounts(prefs, service, if (left.isNotEmpty() && left.none { it.isDefault }) {
                left.mapIndexed { i, it -> it.copy(isDefault = i == 0) }
            } else left)
            prefs.remove(credKey(service, accountId))
        }
    }

    /** 删除服务的全部凭证（多账户服务连同账户列表）。 */
    suspend fun remove(service: ServiceType) {
        // Deletes the per-account credentials before the list, because their ids come from that
        // list, then deletes the single-account key too, so this works for either kind of service.
        context.secureStorageDataStore.edit { prefs ->
            readAccounts(prefs, service).forEach { prefs.remove(credKey(service, it.id)) }
            prefs.remove(accountsKey(service))
            prefs.remove(credKey(service, null))
        }
    }

    suspend fun statusFor(service: ServiceType, accountId: String? = null): CredentialStatus =
        statusOf(service, get(service, accountId))

    /**
     * One status per ServiceType, each for its default account.
     */
    suspend fun statusForAll(): List<CredentialStatus> = ServiceType.entries.map { statusFor(it) }

    /** 每个服务（默认账户）的凭证状态与缓存余额；每个 [ServiceType] 都有一项。 */
    suspend fun readLocalStates(): Map<ServiceType, LocalState> = ServiceType.entries.associateWith { service ->
        val accountId = if (ServiceType.isMultiAccount(service)) getDefaultAccount(service)?.id else null
        // The balance is looked up with the same id, so a multi-account service gets its default
        // account's cache entry; with no accounts the id is null.
        LocalState(statusFor(service, accountId), balanceCache.get(service, accountId))
    }

    /** 每个账户一项；未配置的服务以一项 account = null、NOT_CONFIGURED 出现。 */
    suspend fun readAccountStates(): List<AccountState> = ServiceType.entries.flatMap { service ->
        val accounts = accountsFor(service)
        // Single-account services always take this branch, because accountsFor returns no accounts
        // for them, and their status reflects the stored credential.
        if (accounts.isEmpty()) {
            listOf(AccountState(service, null, statusFor(service)))
        } else {
            accounts.map { AccountState(service, it, statusFor(service, it.id)) }
        }
    }

    private fun statusOf(service: ServiceType, credential: Credential?): CredentialStatus {
        if (credential == null) return CredentialStatus(service, CredentialStatus.State.NOT_CONFIGURED, 0L)
        val expiresAt = (credential as? Credential.SessionCredential)?.expiresAt
        // An expiresAt of 0 or null means no expiry. Any positive value before now, e.g. one
        // second ago, gives EXPIRED, and a future value gives OK.
        val state = if (expiresAt != null && expiresAt in 1 until System.currentTimeMillis()) {
            CredentialStatus.State.EXPIRED
        } else {
            CredentialStatus.State.OK
        }
        return CredentialStatus(service, state, credential.lastVerifiedAt)
    }

    private suspend fun prefs(): Preferences = context.secureStorageDataStore.data.first()

    /**
     * The list is read and rewritten inside one edit, so concurrent account edits do not overwrite
     * each other.
     */
    private suspend fun editAccounts(service: ServiceType, change: (List<ServiceAccountInfo>) -> List<ServiceAccountInfo>) {
        context.secureStorageDataStore.edit { prefs -> writeAccounts(prefs, service, change(readAccounts(prefs, service))) }
    }

    private fun resolveId(prefs: Preferences, service: ServiceType, accountId: String?): String? {
        // A non-blank id is returned as given, even when it is not in the list; get then finds no
        // credential and returns null.
        if (!accountId.isNullOrBlank()) return accountId
        val accounts = readAccounts(prefs, service)
        return (accounts.firstOrNull { it.isDefault } ?: accounts.firstOrNull())?.id
    }

    /**
     * A missing or undecodable list reads as empty, so the next save starts a fresh list.
     */
    private fun readAccounts(prefs: Preferences, service: ServiceType): List<ServiceAccountInfo> =
        prefs[accountsKey(service)]?.let { raw ->
            runCatching { json.decodeFromString(accountListSerializer, raw) }.getOrNull()
        } ?: emptyList()

    private fun writeAccounts(prefs: MutablePreferences, service: ServiceType, accounts: List<ServiceAccountInfo>) {
        prefs[accountsKey(service)] = json.encodeToString(accountListSerializer, accounts)
    }

    private fun accountsKey(service: ServiceType) = stringPreferencesKey("accounts_${service.storageKey}")

    private fun credKey(service: ServiceType, accountId: String?) =
        stringPreferencesKey(if (accountId.isNullOrBlank()) "cred_${service.storageKey}" else "cred_${service.storageKey}:$accountId")
}
