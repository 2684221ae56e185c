/*
 * Fills the credential edit form from the credential the repository holds for a service type. It
 * looks up the stored credential once, then maps each credential subtype's fields onto the
 * matching UI state fields in a single state update. Fields that the subtype lacks get empty
 * strings, zero or a default value. For a Sub2Api credential with a base URL, it then calls
 * updateSub2BaseUrl.
 */
package com.rainy.token.ui.settings

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import kotlinx.coroutines.flow.update

internal suspend fun CredentialEditViewModel.loadCredentialState(
    type: ServiceType,
) {
    // A multi-account type without an account id skips the lookup, so every field below gets its
    // empty default and hasExisting is false.
    val isNewAccount = ServiceType.isMultiAccount(type) && accountId.isNullOrBlank()
    val existing = if (isNewAccount) null else credentialRepository.get(type, accountId)
    _uiState.update { state ->
        state.copy(
            apiKey = when (existing) {
                is Credential.ApiKeyCredential -> existing.key
                is Credential.SessionCredential -> existing.token ?: ""
                else -> ""
            },
            cookieInput = if (existing is Credential.SessionCredential) {
                // Rebuilds the cookie header text from the stored list; for example, cookies a=1
                // and b=2 become "a=1; b=2". cookieCount below counts the same list.
                existing.cookies.joinToString("; ") { "${it.name}=${it.value}" }
            } else {
                ""
            },
            authCookie = (existing as? Credential.SessionCredential)?.authCookie ?: "",
            workspaceId = (existing as? Credential.SessionCredential)?.workspaceId ?: "",
            cookieCount = (existing as? Credential.SessionCredential)?.cookies?.size ?: 0,
            hasExisting = existing != null,
            codexAuthJson = if (existing is Credential.CodexCredential) {
                buildString {
                    appendLine("{")
                    appendLine("  \"access_token\": \"${existing.accessToken}\",")
                    appendLine("  \"refresh_token\": \"${existing.refreshToken}\",")
                    append("  \"account_id\": \"${existing.accountId}\"")
                    // The expires_at key is written only for a positive expiresAt, and its comma
                    // is appended first, so the last field never has a trailing comma. For
                    // example, expiresAt 0 ends the object at account_id.
                    if (existing.expiresAt > 0) {
                        appendLine(",")
                        append("  \"expires_at\": ${existing.expiresAt}")
                    }
                    appendLine()
                    append("}")
                }
            } else "",
            ollamaCookie = (existing as? Credential.SessionCredential)?.ollamaCookie ?: "",
            triggerApiKey = (existing as? Credential.SessionCredential)?.apiKey ?: "",
            traeJwt = (existing as? Credential.TraeCredential)?.jwt ?: "",
            traeRegion = (existing as? Credential.TraeCredential)?.region ?: "CN",
            traeCheckinDeviceId = (existing as? Credential.TraeCredential)?.checkinDeviceId ?: "",
            workBuddyAccess = (existing as? Credential.WorkBuddyCredential)?.accessToken ?: "",
            workBuddyRefresh = (existing as? Credential.WorkBuddyCredential)?.refreshToken ?: "",
            sub2BaseUrl = (existing as? Credential.Sub2ApiCredential)?.baseUrl ?: "",
            sub2Email = (existing as? Credential.Sub2ApiCredential)?.email ?: "",
            sub2Password = (existing as? Credential.Sub2ApiCredential)?.password ?: "",
            sub2ApiKey = (existing as? Credential.Sub2ApiCredential)?.apiKey ?: "",
            sub2LoginMode = when {
                // An auth token takes precedence over an API key. "apikey" is chosen only when the
                // token is blank and the key is set; a Sub2Api credential with neither, or any
                // other credential, gets "account".
                existing is Credential.Sub2ApiCredential && !existing.authToken.isNullOrBlank() -> "account"
                existing is Credential.Sub2ApiCredential && !existing.apiKey.isNullOrBlank() -> "apikey"
                else -> "account"
            },
            sub2SiteIcon = (existing as? Credential.Sub2ApiCredential)?.siteIcon,
        )
    }

    // This runs after the state update, so the call comes after the form fields are filled; a null
    // or blank URL skips it.
    val sub2BaseUrl = (existing as? Credential.Sub2ApiCredential)?.baseUrl
    if (!sub2BaseUrl.isNullOrBlank()) {
        updateSub2BaseUrl(sub2BaseUrl)
    }
}
