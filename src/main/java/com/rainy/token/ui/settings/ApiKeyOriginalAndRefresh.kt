package com.rainy.token.ui.settings

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType

/** API-key pair: the [Credential.ApiKeyCredential] is the original (rollback) credential. */
internal fun CredentialEditViewModel.apiKeyOriginalAndRefresh(
    existing: Credential.ApiKeyCredential?,
    type: ServiceType
): Pair<Credential?, suspend () -> Result<ServiceBalance>> =
    existing to { refreshApiKeyBalance(type) }
