/*
 * Parses a Codex auth.json string and saves its tokens as a Codex credential, reporting the result
 * through the view model's UI state message. Missing tokens and any parse or save exception end as
 * an error message rather than a thrown error. Only a successful save sets hasExisting.
 */
package com.rainy.token.ui.settings

import com.rainy.token.R
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 解析 auth.json 的 tokens 区段并保存为 Codex 凭证
 */
internal suspend fun CredentialEditViewModel.persistCodexAuthJson(json: String) {
    try {
        val root = Json.parseToJsonElement(json).jsonObject
        // Tokens come from a nested tokens object when present, otherwise from the top level. A
        // tokens value that is not an object throws and lands in the catch below.
        val tokenSection = root["tokens"]?.jsonObject ?: root
        val accessToken = tokenSection["access_token"]?.jsonPrimitive?.content
        val refreshToken = tokenSection["refresh_token"]?.jsonPrimitive?.content
        val accountId = tokenSection["account_id"]?.jsonPrimitive?.content ?: ""
        // Expiry order is expiresAt, then expires_at, both used as given. Next is expires_in, read
        // as seconds from now: 3600 gives now + 3,600,000 ms. Otherwise expiry is now + 240 hours.
        val expires = tokenSection["expiresAt"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: tokenSection["expires_at"]?.jsonPrimitive?.content?.toLongOrNull()
            ?: tokenSection["expires_in"]?.jsonPrimitive?.content?.toLongOrNull()?.let { System.currentTimeMillis() + it * 1000L }
            ?: (System.currentTimeMillis() + 240L * 3600L * 1000L)
        // Both tokens must be non-blank; otherwise an error message is set and nothing is saved. A
        // missing account_id is allowed and stored as an empty string.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            _uiState.update {
                it.copy(
                    message = UiText.Resource(R.string.error_auth_json_missing_tokens)
                )
            }
            return
        }
        val credential = Credential.CodexCredential(
            ServiceType.CODEX,
            accessToken,
            refreshToken,
            accountId,
            expires,
            System.currentTimeMillis()
        )
        credentialRepository.save(credential)
        _uiState.update {
            it.copy(
                hasExisting = true,
                message = UiText.Resource(R.string.msg_codex_saved)
            )
        }
    } catch (e: Exception) {
        // Any exception, including a JSON syntax error, shows its own message, or a generic format
        // text when it has none.
        _uiState.update {
            it.copy(
                message = UiText.Resource(
                    R.string.error_auth_json_parse,
                    listOf(e.message?.let { msg -> UiText.Dynamic(msg) } ?: UiText.Resource(R.string.error_json_format))
                )
            )
        }
    }
}
