/*
 * Saves a Trae JWT credential for the current accountId, reusing stored fields where they still
 * apply, then triggers an account info refresh.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import kotlinx.coroutines.flow.update

internal suspend fun CredentialEditViewModel.persistTraeCredential(
    serviceType: ServiceType,
    jwt: String,
    state: CredentialEditUiState
) {
    val existing = if (ServiceType.isMultiAccount(serviceType) && accountId.isNullOrBlank()) {
        null
    } else {
        credentialRepository.get(serviceType, accountId) as? Credential.TraeCredential
    }
    val baseCredential = existing ?: Credential.TraeCredential(service = serviceType, jwt = jwt, region = "CN")

    // Any region other than INTL, in any letter case, becomes CN: "intl" gives INTL, "us" gives
    // CN.
    val region = if (state.traeRegion.uppercase() == "INTL") "INTL" else "CN"

    // The last check-in date survives only if the JWT is unchanged. A blank device id is stored as
    // null.
    val credential = baseCredential.copy(
        jwt = jwt,
        region = region,
        lastCheckinDate = if (existing != null && existing.jwt == jwt) existing.lastCheckinDate else null,
        checkinDeviceId = state.traeCheckinDeviceId.trim().takeIf { it.isNotBlank() },
        lastVerifiedAt = existing?.lastVerifiedAt ?: 0L
    )

    val effectiveId = credentialRepository.save(credential, accountId)
    // A blank id from save leaves the current accountId in place.
    accountId = effectiveId.ifBlank { accountId }

    _uiState.update {
        it.copy(
            hasExisting = true,
            message = UiText.Resource(R.string.msg_credentials_saved)
        )
    }

    // 触发账户信息刷新
    refreshAccountInfo()
}
