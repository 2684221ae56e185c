package com.rainy.token.ui.settings

/** 设置页 UI 状态。 */
data class SettingsUiState(
    val loading: Boolean = false,
    val credentialStatuses: List<CredentialStatusLine> = emptyList(),
)
