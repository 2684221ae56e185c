/*
 * Makes DeepSeek balance retrieval callable without arguments via RefreshBalanceUseCase's
 * repository provider.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.DeepSeekRepository
import com.rainy.token.domain.model.ServiceBalance

/**
 * DeepSeek 余额拉取闭包
 */
internal class DeepSeekBalanceFetch(
    private val useCase: RefreshBalanceUseCase
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        // Each call asks the provider again; no repository field is kept.
        val repository = useCase.deepSeekRepositoryProvider.get()
        return repository.fetchBalance()
    }
}
