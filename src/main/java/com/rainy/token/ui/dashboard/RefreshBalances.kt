/*
 * Reads stored account states, orders them into entries, then refreshes each entry's balance in
 * its own async child and gathers every result into one map.
 */
package com.rainy.token.ui.dashboard

import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.model.ServiceBalance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.refreshBalances(
    model: DashboardViewModel,
): Map<AccountKey, Result<ServiceBalance>?> {
    val states = model.credentialRepository.readAccountStates()
    val entries = model.orderAccountEntries(states)

    // 对每个账户并发调用 model.refreshBalanceUseCase
    return entries.map { entry ->
        async {
            // Entries without an account get a null id; if two entries share a key, toMap keeps
            // the later one.
            val key = AccountKey(entry.service, entry.account?.id)
            // 未配置的账户直接标空，不做刷新
            if (entry.status.state == CredentialStatus.State.NOT_CONFIGURED) {
                // A null value, rather than a Result, marks an unconfigured account.
                key to null
            } else {
                key to model.refreshBalanceUseCase(entry.service, entry.account?.id)
            }
        }
    }.awaitAll().toMap()
}
