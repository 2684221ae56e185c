/*
 * Validates Sub2 input and merges it into the credential stored under the view model's accountId,
 * when there is one. Then saves it and adopts the id the repository returns.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import kotlinx.coroutines.flow.update

internal suspend fun CredentialEditViewModel.persistSub2ApiCredential(
    serviceType: ServiceType,
    state: CredentialEditUiState,
    baseUrl: String,
    apiKey: String,
    email: String,
    password: String
) {
    // A multi-account service with no accountId is a new account, so no lookup is done. A stored
    // credential of another type also yields null.
    val existing = if (ServiceType.isMultiAccount(serviceType) && accountId.isNullOrBlank()) {
        null
    } else {
        credentialRepository.get(serviceType, accountId) as? Credential.Sub2ApiCredential
    }
    val incomingPanelToken = state.sub2PanelToken ?: existing?.authToken
    // Needs a base URL plus an API key, an email and password pair, or a panel token. For example,
    // an email without a password and with no key or token fails.
    val credential = if (baseUrl.isBlank() || (apiKey.isBlank() && (email.isBlank() || password.isBlank()) && incomingPanelToken == null)) {
        _uiState.update { it.copy(message = UiText.Resource(R.string.error_sub2_required)) }
        return
    } else {
        // Editing keeps the stored site icon when the state has none, and keeps lastVerifiedAt. A
        // new credential starts at 0.
        existing?.copy(
            baseUrl = baseUrl,
            email = email,
            password = password,
            apiKey = apiKey,
            authToken = incomingPanelToken,
            siteIcon = state.sub2SiteIcon ?: existing.siteIcon,
            lastVerifiedAt = existing.lastVerifiedAt
        ) ?: Credential.Sub2ApiCredential(
            service = serviceType,
            baseUrl = baseUrl,
            email = email,
            password = password,
            apiKey = apiKey,
            authToken = incomingPanelToken,
            siteIcon = state.sub2SiteIcon,
            lastVerifiedAt = 0L
        )
    }

    val effectiveId = credentialRepository.save(credential, accountId)
    accountId = effectiveId.ifBlank { accountId }

    // The pending panel token is cleared after saving, since it now lives in the credential's
    // authToken.
    _uiState.update {
        it.copy(
            hasExisting = true,
            sub2PanelToken = null,
            message = UiText.Resource(R.string.msg_credentials_saved)
        )
    }
}
