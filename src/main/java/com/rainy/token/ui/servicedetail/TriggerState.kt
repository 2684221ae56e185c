/*
 * Tracks a trigger request from idle through loading to a summary, or to an error that may carry
 * the response body.
 */
package com.rainy.token.ui.servicedetail

import com.rainy.token.domain.model.TriggerSummary
import com.rainy.token.ui.components.UiText

sealed class TriggerState {
    data object Idle : TriggerState()
    data object Loading : TriggerState()
    data class Success(val summary: TriggerSummary) : TriggerState()
    data class Error(val message: UiText, val responseBody: String?) : TriggerState()
}
