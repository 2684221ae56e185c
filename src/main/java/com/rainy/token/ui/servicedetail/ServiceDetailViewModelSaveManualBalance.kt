package com.rainy.token.ui.servicedetail

import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import kotlinx.coroutines.flow.update

internal suspend fun ServiceDetailViewModel.saveManualBalance(
    type: ServiceType,
    amount: Double,
    accountId: String,
    serviceGen: Int,
) {
    val cfg = ServiceConfigProvider.get(type)
    val manualBalance = ServiceBalance(type, amount, cfg.displayUnit, true)
    balanceCache.put(type, manualBalance, accountId)
    // Read back after the put, so `cached` reflects the stored entry.
    val saved = balanceCache.get(type, accountId)
    // Skipped if the generation or selected service changed while this was suspended.
    if (serviceGen == serviceGeneration && _serviceType.value == type) {
        _uiState.update {
            it.copy(fresh = State.Fresh(manualBalance), cached = newerOf(it.cached, saved))
        }
    }
}
