/*
 * Saves a Command Code session credential built from the typed token and the parsed cookies,
 * stamping lastVerifiedAt with the current time. It then hands off to testAndRollback, using the
 * credential stored before this save as the rollback target.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import java.util.Locale
import kotlinx.coroutines.flow.update

/**
 * Command Code session flow: parse cookies (none when the field is blank),
 * persist, then test + roll back.
 */
internal suspend fun CredentialEditViewModel.testAndSaveCommandCodeGo(
    current: CredentialEditUiState,
    type: ServiceType,
    trimmedKey: String
) {
    // Blank cookie input yields an empty list without calling parseCookieString.
    val cookieMap =
        if (current.cookieInput.isNotBlank()) parseCookieString(current.cookieInput) else emptyList()
    // Read before the save below, so the rollback target is the prior credential rather than the
    // new one; null when nothing or a non-session credential is stored.
    val existing = credentialRepository.get(type) as? Credential.SessionCredential
    val credential = (existing ?: Credential.SessionCredential(type, cookieMap, trimmedKey))
        .copy(token = trimmedKey, cookies = cookieMap, lastVerifiedAt = System.currentTimeMillis())
    credentialRepository.save(credential)
    _uiState.update { it.copy(apiKey = trimmedKey) }
    // On success the balance is shown with two decimals in Locale.US, for example 3.456 becomes
    // "3.46".
    testAndRollback(
        type = type,
        buildOriginal = { commandCodeGoOriginalAndRefresh(existing, type) },
        onSuccess = { bal ->
            UiText.Resource(
                R.string.msg_connect_success_dollar,
                listOf(String.format(Locale.US, "%.2f", bal.amount))
            )
        },
        skipRollback = false,
    )
}
