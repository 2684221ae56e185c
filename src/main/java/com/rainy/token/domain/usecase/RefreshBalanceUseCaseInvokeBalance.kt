package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.retryOnTransientError
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType

/**
 * Fetches the balance for [service], retrying transient failures with the default retry settings.
 * Only account-scoped services receive [accountId].
 */
internal suspend fun RefreshBalanceUseCase.invokeBalance(
    service: ServiceType,
    accountId: String,
): Result<ServiceBalance> = when (service) {
    // With no else branch, a new ServiceType value won't compile until it gets its own branch
    // here.
    ServiceType.DEEPSEEK -> retryOnTransientError { fetchDeepseekBalance() }
    ServiceType.OPENCODE_GO -> retryOnTransientError { fetchOpencodeGoBalance() }
    ServiceType.COMMANDCODE_GO -> retryOnTransientError { fetchCommandcodeGoBalance() }
    ServiceType.CODEX -> retryOnTransientError { fetchCodexBalance() }
    ServiceType.OLLAMA -> retryOnTransientError { fetchOllamaBalance() }
    // Account-scoped services start here; only these three calls receive accountId.
    ServiceType.TRAE -> retryOnTransientError { fetchTraeBalance(accountId) }
    ServiceType.WORKBUDDY -> retryOnTransientError { fetchWorkbuddyBalance(accountId) }
    ServiceType.SUB2API -> retryOnTransientError { fetchSub2apiBalance(accountId) }
}
