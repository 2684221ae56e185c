/*
 * Captures a Trae account id so that invoking the instance fetches that account's balance.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.domain.model.ServiceBalance

internal class TraeBalanceFetch(
    private val useCase: RefreshBalanceUseCase,
    private val accountId: String
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        val repository = useCase.traeRepositoryProvider.get()
        // The Result is returned exactly as the repository produced it.
        return repository.fetchBalance(accountId)
    }
}
