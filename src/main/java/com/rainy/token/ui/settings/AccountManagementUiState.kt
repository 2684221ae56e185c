/*
 * Snapshot the account settings screen renders: a loading flag, the account list and an optional
 * message.
 */
package com.rainy.token.ui.settings

import com.rainy.token.domain.model.ServiceAccountInfo
import com.rainy.token.ui.components.UiText

data class AccountManagementUiState(
    val loading: Boolean = false,
    val accounts: List<ServiceAccountInfo> = emptyList(),
    val message: UiText? = null,
)
