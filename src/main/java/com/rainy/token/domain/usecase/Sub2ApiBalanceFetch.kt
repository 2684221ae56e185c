/*
 * Binds one Sub2Api account to a suspend call returning that account's balance through
 * RefreshBalanceUseCase.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.domain.model.ServiceBalance

internal class Sub2ApiBalanceFetch(
    private val useCase: RefreshBalanceUseCase,
    private val accountId: String
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        val repository = useCase.sub2ApiRepositoryProvider.get()
        // The constructor's accountId goes with every call unchanged.
        return repository.fetchBalance(accountId)
    }
}
