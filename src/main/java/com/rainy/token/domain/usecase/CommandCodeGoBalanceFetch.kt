/*
 * Exposes CommandCodeGo balance retrieval as an invokable object tied to RefreshBalanceUseCase.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.CommandCodeGoRepository
import com.rainy.token.domain.model.ServiceBalance

internal class CommandCodeGoBalanceFetch(
    private val useCase: RefreshBalanceUseCase
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        val repository = useCase.commandCodeGoRepositoryProvider.get()
        // The repository's Result, success or failure, is returned unchanged.
        return repository.fetchBalance()
    }
}
