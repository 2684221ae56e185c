/*
 * Describes what the service detail screen shows for a balance: loading, a manual-mode hint, an
 * error, stale data or fresh data.
 */
package com.rainy.token.ui.servicedetail

import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.ui.components.UiText

sealed class State {
    data object Loading : State()
    data object ManualModeHint : State()
    data class Error(val cached: ServiceBalance?, val message: UiText, val error: Throwable) : State()
    data class Stale(val data: ServiceBalance, val lastFetchedAt: Long) : State()
    data class Fresh(val data: ServiceBalance) : State()
}
