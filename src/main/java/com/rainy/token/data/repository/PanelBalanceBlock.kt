/*
 * Delegates the panel balance fetch to the repository with the stored account id, matching the
 * invoke(base, cred, token) shape used by HourlyTrendBlock.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance

internal class PanelBalanceBlock(
    private val repository: Sub2ApiRepository,
    private val accountId: String?
) {
    suspend operator fun invoke(base: String, cred: Credential.Sub2ApiCredential, token: String): Result<ServiceBalance> {
        return repository.fetchPanelBalance(base, token, cred, accountId)
    }
}
