/*
 * Loading panel API keys is in one of four states: idle, loading, a loaded key list, or an error
 * message.
 */
package com.rainy.token.ui.servicedetail

import com.rainy.token.data.repository.Sub2ApiRepository

sealed class PanelKeysState {
    data object Idle : PanelKeysState()
    data object Loading : PanelKeysState()
    data class Success(val keys: List<Sub2ApiRepository.PanelApiKey>) : PanelKeysState()
    data class Error(val message: String) : PanelKeysState()
}
