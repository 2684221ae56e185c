package com.rainy.token.ui.settings

import com.rainy.token.domain.service.ServiceType

/** Refresh closure for the API-key flow. */
internal suspend fun CredentialEditViewModel.refreshApiKeyBalance(
    type: ServiceType
) = refreshBalanceUseCaseProvider.get().invoke(type)
