package com.rainy.token.ui.settings

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType

/** Command Code pair: the [Credential.SessionCredential] is the original (rollback) credential. */
internal fun CredentialEditViewModel.commandCodeGoOriginalAndRefresh(
    existing: Credential.SessionCredential?,
    type: ServiceType
): Pair<Credential?, suspend () -> Result<ServiceBalance>> =
    existing to { refreshCommandCodeGoBalance(type) }
