/*
 * Ties a WorkBuddy accountId to RefreshBalanceUseCase so the instance can be invoked to fetch that
 * account's balance.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.model.ServiceBalance

internal class WorkBuddyBalanceFetch(
    private val useCase: RefreshBalanceUseCase,
    private val accountId: String
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        // The provider is consulted on each call, never at construction.
        val repository = useCase.workBuddyRepositoryProvider.get()
        return repository.fetchBalance(accountId)
    }
}
