/*
 * Holds the API management screen's state: a row per service with its credential status, cached
 * balance and masked label, plus the services that can still be added.
 */
package com.rainy.token.ui.account

import com.rainy.token.data.cache.CachedBalance
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.service.ServiceType

/**
 * Both lists default to empty, so a fresh state shows no rows and nothing to add.
 */
data class ApiManagementUiState(
    val rows: List<ApiRowUi> = emptyList(),
    val addable: List<ServiceType> = emptyList(),
)

/** API 管理页的一行：服务、凭证状态、缓存余额、脱敏凭证与账户数（仅多账户服务）。 */
data class ApiRowUi(
    val service: ServiceType,
    val state: CredentialStatus.State,
    val lastVerifiedAt: Long,
    val cachedBalance: CachedBalance?,
    val maskedLabel: String?,
    val accountCount: Int,
) {
    /**
     * Every state except NOT_CONFIGURED counts as configured.
     */
    val isConfigured: Boolean get() = state != CredentialStatus.State.NOT_CONFIGURED
}
