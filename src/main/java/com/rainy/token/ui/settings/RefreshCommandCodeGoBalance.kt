package com.rainy.token.ui.settings

import com.rainy.token.domain.service.ServiceType

/** Refresh closure for the Command Code session flow. */
internal suspend fun CredentialEditViewModel.refreshCommandCodeGoBalance(
    type: ServiceType
) = refreshBalanceUseCaseProvider.get().invoke(type)
