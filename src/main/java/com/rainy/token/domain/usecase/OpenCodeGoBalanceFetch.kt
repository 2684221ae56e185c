/*
 * Adapts OpenCodeGo balance retrieval to a parameterless suspend call owned by
 * RefreshBalanceUseCase.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.domain.model.ServiceBalance

internal class OpenCodeGoBalanceFetch(
    private val useCase: RefreshBalanceUseCase
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        val repository = useCase.openCodeGoRepositoryProvider.get()
        // Repository output, success or failure, goes back unchanged.
        return repository.fetchBalance()
    }
}
