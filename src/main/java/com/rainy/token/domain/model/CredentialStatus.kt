/*
 * Holds one service's credential check result: its state and the time it was last verified.
 */
package com.rainy.token.domain.model

import com.rainy.token.domain.service.ServiceType

data class CredentialStatus(
    val service: ServiceType,
    val state: State,
    val lastVerifiedAt: Long
) {
    enum class State { NOT_CONFIGURED, OK, EXPIRED, WARNING }
}
