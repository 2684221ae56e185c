/*
 * Picks a stored credential account for a provider kind by mapping the kind to a service type,
 * narrowing by region and rotating round-robin. next runs entirely under one mutex, so the shared
 * session map and per-kind cursors change together. Region is a preference: if no account matches,
 * every account stays a candidate. A session key gets its earlier account back while that account
 * is still a candidate; otherwise the fresh pick becomes its binding.
 */
package com.rainy.token.data.proxy

import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 活跃账户轮换 + region 匹配。
 *
 * 池化策略：
 * - 按 [ProviderKind] 对应的 [ServiceType] 取凭据
 * - round-robin 轮询 + session sticky：传入 sessionKey 时把同一会话绑在同一账户
 * - region 敏感：指定 region 时优先使用凭据 region 字段匹配的账户
 */
@Singleton
class AccountPool @Inject constructor(
    private val credentialRepository: CredentialRepository,
) {
    /**
     * region holds the region the caller asked for, not the chosen account's own region.
     */
    data class PooledAccount(
        val kind: ProviderKind,
        val region: ProviderRegion? = null,
        val accountId: String? = null,
        val label: String? = null,
    )

    private val mutex = Mutex()
    /**
     * Maps session key to account id; entries are only added or overwritten.
     */
    private val sessionSticky = mutableMapOf<String, String>()
    /**
     * Next index per kind, shared by all regions and sessions of that kind.
     */
    private val cursor = mutableMapOf<ProviderKind, Int>()

    /**
     * 轮询选出一个账户。返回 null 表示该 kind 没有对应服务或凭据库为空。
     */
    suspend fun next(
        kind: ProviderKind,
        region: ProviderRegion? = null,
        sessionKey: String? = null,
    ): PooledAccount? {
        mutex.withLock {
            val service = serviceFor(kind) ?: return null
            val accounts = credentialRepository.accountsFor(service)
            val ids = accounts.map { it.id }
            // region 过滤：若调用方指定 region，且凭据里存在精确匹配的，则优先
            val candidates = if (region == null) ids else ids.filter { id ->
                regionMatches(service, id, region)
            }.ifEmpty { ids }
            // Reached only when the repository has no accounts for the service.
            if (candidates.isEmpty()) return null

            // session sticky
            if (sessionKey != null) {
                sessionSticky[sessionKey]?.let { stickyId ->
                    if (stickyId in candidates) {
                        // A sticky hit leaves the round-robin cursor unchanged.
                        return PooledAccount(kind, region, stickyId, accounts.firstOrNull { it.id == stickyId }?.label)
                    }
                }
            }

            val pickedId = pickRoundRobin(kind, candidates)
            sessionKey?.let { sessionSticky[it] = pickedId }
            val label = accounts.firstOrNull { it.id == pickedId }?.label
            return PooledAccount(kind, region, pickedId, label)
        }
    }

    private suspend fun regionMatches(service: ServiceType, accountId: String, region: ProviderRegion): Boolean {
        // A missing credential fails the match, while credential types without a region field
        // match any region.
        val raw = credentialRepository.get(service, accountId) ?: return false
        return when (raw) {
            is Credential.WorkBuddyCredential ->
                raw.region.equals(region.name, ignoreCase = true)
            is Credential.TraeCredential ->
                raw.region.equals(region.name, ignoreCase = true)
            else -> true
        }
    }

    private fun pickRoundRobin(kind: ProviderKind, candidates: List<String>): String {
        // 候选列表可能比上次更短，游标需按当前大小取模
        val idx = cursor.getOrDefault(kind, 0) % candidates.size
        cursor[kind] = (idx + 1) % candidates.size
        return candidates[idx]
    }

    private fun serviceFor(kind: ProviderKind): ServiceType? = when (kind) {
        ProviderKind.WORKBUDDY_CN, ProviderKind.WORKBUDDY_INTL -> ServiceType.WORKBUDDY
        ProviderKind.TRAE_CN, ProviderKind.TRAE_INTL -> ServiceType.TRAE
        // Kinds not listed here make next return null.
        ProviderKind.OPENAI_COMPATIBLE -> ServiceType.SUB2API
        else -> null
    }
}
