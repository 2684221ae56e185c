package com.rainy.token.ui.dashboard

import com.rainy.token.data.cache.CachedBalance
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText

/**
 * State for one dashboard card per service account. A null accountId and an empty one produce the
 * same key, so the key cannot tell them apart.
 */
data class DashboardCardUi(
    val service: ServiceType,
    /** Null = no specific account; non-null = a named account. */
    val accountId: String? = null,
    val accountLabel: String? = null,
    val accountIndex: Int = 0,
    val isDefaultAccount: Boolean = false,
    val credentialState: CredentialStatus.State,
    val credentialFingerprint: String?,
    val cachedBalance: CachedBalance?,
    val lastFetchError: UiText?,
    val siteIcon: String? = null,
    /** Whether this account has checked in today. */
    val checkedInToday: Boolean = false,
) {
    /**
     * Read only from the cache; null when no balance has been cached.
     */
    val displayBalance: ServiceBalance?
        get() = cachedBalance?.balance

    /** Unique per account card: "<storageKey>:<accountId>", with an empty account id when null. */
    val key: String get() = "${service.storageKey}:${accountId.orEmpty()}"
}
