/*
 * Deletes the stored credential for a service type and resets the edit form to match. The whole
 * type's credential is removed unless the type is multi-account and a non-blank account id is
 * given, in which case only that account is removed. Afterwards the view model's accountId and the
 * credential fields in the UI state are cleared, and a deleted message is set.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import kotlinx.coroutines.flow.update

internal suspend fun CredentialEditViewModel.deleteCredentialState(
    type: ServiceType,
    targetAccountId: String?,
) {
    if (ServiceType.isMultiAccount(type) && !targetAccountId.isNullOrBlank()) {
        credentialRepository.removeAccount(type, targetAccountId)
    } else {
        credentialRepository.remove(type)
    }
    // Clearing this makes a later loadCredentialState treat a multi-account type as a new account
    // and skip the lookup.
    accountId = null
    _uiState.update { state ->
        // The service is kept; the account id, label and index are reset to their empty values.
        state.copy(
            accountId = null,
            accountLabel = null,
            accountIndex = 0,
            apiKey = "",
            cookieInput = "",
            authCookie = "",
            workspaceId = "",
            cookieCount = 0,
            hasExisting = false,
            codexAuthJson = "",
            ollamaCookie = "",
            triggerApiKey = "",
            traeJwt = "",
            traeRegion = "CN",
            traeCheckinDeviceId = "",
            workBuddyAccess = "",
            workBuddyRefresh = "",
            sub2BaseUrl = "",
            sub2Email = "",
            sub2Password = "",
            sub2ApiKey = "",
            message = UiText.Resource(R.string.msg_credential_deleted),
        )
    }
}
