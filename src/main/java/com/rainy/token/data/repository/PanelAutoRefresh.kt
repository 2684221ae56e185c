/*
 * Runs a Sub2API panel request block with the stored credential and, when the first call fails
 * with InvalidCredential, logs in again once with the saved email and password, saves the new
 * token and calls the block again. A blank account id falls back to the default Sub2API account.
 * The repository's shared map of per-account Mutexes lets only one coroutine re-login for an
 * account at a time. Any other coroutine that finds the lock held returns its failed result
 * instead of waiting.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import kotlinx.coroutines.sync.Mutex

/**
 * Internal helper for [Sub2ApiRepository.withPanelAutoRefresh].
 */
internal class PanelAutoRefresh<T>(
    private val repository: Sub2ApiRepository,
    private val accountId: String?,
    private val block: suspend (String, Credential.Sub2ApiCredential, String) -> Result<T>,
) {
    suspend fun run(): Result<T> {
        val acct = if (accountId.isNullOrBlank()) repository.credentialRepository.getDefaultAccount(ServiceType.SUB2API)?.id else accountId
        val credential = repository.credentialRepository.get(ServiceType.SUB2API, acct) as? Credential.Sub2ApiCredential
            ?: return Result.failure(RepositoryError.InvalidCredential("请先配置 Sub2API 凭据"))
        val base = repository.normalizeBase(credential.baseUrl)
        if (base.isBlank()) return Result.failure(RepositoryError.InvalidCredential())
        var token = credential.authToken?.trim()?.takeIf { it.isNotEmpty() }
            ?: return Result.failure(RepositoryError.InvalidCredential("请先登录面板（账号密码或网页登录）"))

        // The block runs at most twice: the first call, and one retry after a successful re-login.
        // The second result is returned as it is, even if it is InvalidCredential again.
        for (attempt in 0 until 2) {
            val result = block(base, credential, token)
            val fail = result.exceptionOrNull()
            if (attempt == 0 && fail is RepositoryError.InvalidCredential) {
                // If no account id resolves, the service storage key is used as the lock key, so
                // those callers all share one lock.
                val lockKey = acct ?: credential.service.storageKey
                val lock = repository.panelRefreshLocks.getOrPut(lockKey) { Mutex() }
                // Another coroutine is already re-logging in for this account.
                if (!lock.tryLock()) return result
                try {
                    val fresh = repository.loginPanel(base, credential.email, credential.password).getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: return result
                    token = fresh
                    // The fresh token is saved under the same account so later calls start with
                    // it. The finally block releases the lock even if login or save throws.
                    repository.credentialRepository.save(credential.copy(authToken = fresh), acct)
                } finally {
                    lock.unlock()
                }
                continue
            }
            return result
        }
        return Result.failure(RepositoryError.InvalidCredential("Sub2API 自动登录失败，请手动重新登录"))
    }
}
