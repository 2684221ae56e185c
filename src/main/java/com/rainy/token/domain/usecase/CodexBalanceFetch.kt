/*
 * Wraps Codex balance retrieval as a no-argument suspend call, resolving its repository through
 * RefreshBalanceUseCase.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.CodexRepository
import com.rainy.token.domain.model.ServiceBalance

/**
 * Codex 余额拉取闭包（无需 accountId）
 */
internal class CodexBalanceFetch(
    private val useCase: RefreshBalanceUseCase
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        // The repository is looked up on each invocation rather than stored at construction.
        val repository = useCase.codexRepositoryProvider.get()
        return repository.fetchBalance()
    }
}
