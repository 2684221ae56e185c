/*
 * Turns Ollama balance retrieval into a suspend function object backed by RefreshBalanceUseCase.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.OllamaRepository
import com.rainy.token.domain.model.ServiceBalance

/**
 * Ollama 余额拉取闭包
 */
internal class OllamaBalanceFetch(
    private val useCase: RefreshBalanceUseCase
) {
    suspend operator fun invoke(): Result<ServiceBalance> {
        val repository = useCase.ollamaRepositoryProvider.get()
        // The Result is passed through; nothing is caught or mapped here.
        return repository.fetchBalance()
    }
}
