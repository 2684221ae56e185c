package com.rainy.token.ui.dashboard

import com.rainy.token.domain.service.ServiceType

/**
 * Compound lookup key of a service and an optional account. `accountId` is
 * `null` when no specific account is meant.
 */
internal data class AccountKey(
    val service: ServiceType,
    val accountId: String? = null,
)
