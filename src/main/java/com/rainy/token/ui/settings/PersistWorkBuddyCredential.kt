/*
 * Saves WorkBuddy access and refresh tokens, reusing any stored WorkBuddy credential so its expiry
 * and verification times carry over. It then marks the screen as having a saved credential and
 * reloads account info.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import kotlinx.coroutines.flow.update

/**
 * Persist the WorkBuddy tokens, keeping the stored expiry and verification times,
 * then show the saved message and refresh the account info.
 */
internal suspend fun CredentialEditViewModel.persistWorkBuddyCredential(
    type: ServiceType,
    access: String,
    refresh: String,
) {
    val isMultiAccount = ServiceType.isMultiAccount(type)
    // A multi-account service with no account id yet skips the lookup, so a fresh credential is
    // built; a stored credential of another kind also becomes null through the safe cast.
    val existingWb = (if (isMultiAccount && accountId.isNullOrBlank()) null
        else credentialRepository.get(type, accountId)) as? Credential.WorkBuddyCredential
    // With no stored credential, expiresAt and lastVerifiedAt fall back to 0L.
    val workBuddyCredential = (existingWb ?: Credential.WorkBuddyCredential(type, access, refresh))
        .copy(
            accessToken = access,
            refreshToken = refresh,
            expiresAt = existingWb?.expiresAt ?: 0L,
            lastVerifiedAt = existingWb?.lastVerifiedAt ?: 0L,
        )
    val effectiveId = credentialRepository.save(workBuddyCredential, accountId)
    // Only a non-blank id returned by save replaces accountId.
    if (effectiveId.isNotBlank()) {
        accountId = effectiveId
    }
    _uiState.update {
        it.copy(
            message = UiText.Resource(R.string.msg_credentials_saved),
            hasExisting = true,
        )
    }
    refreshAccountInfo()
}
