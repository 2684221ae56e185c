/*
 * Holds the WebView login screen's state as one immutable snapshot, which WebViewLoginViewModel
 * replaces through copy for each change and exposes as a StateFlow.
 */
package com.rainy.token.ui.webview

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText

data class WebViewLoginUiState(
    val service: ServiceType? = null,
    val loginUrl: String = "",
    val trustedHosts: Set<String> = emptySet(),
    val loginSucceeded: Boolean = false,
    val savedSession: Credential.SessionCredential? = null,
    val pendingManualConfirm: Boolean = false,
    val error: UiText? = null,
    val loginAccountId: String? = null
)
