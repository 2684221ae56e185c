package com.rainy.token.ui.account

import com.rainy.token.domain.service.ServiceType

/**
 * Both lists default to empty, so ApiManagementUiState() needs no arguments.
 */
data class ApiManagementUiState(
    val rows: List<ApiRowUi> = emptyList(),
    val addable: List<ServiceType> = emptyList(),
)
