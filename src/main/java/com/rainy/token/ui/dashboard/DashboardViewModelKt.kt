package com.rainy.token.ui.dashboard

import com.rainy.token.R
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.ui.components.UiText
import kotlin.collections.listOf

/**
 * For RateLimited, the suffix argument is empty text when retryAfterSeconds is null. Otherwise it
 * is a nested resource, so the wait time shows only when known.
 */
@Suppress("CyclomaticComplexMethod")
internal fun errorToUiText(error: Throwable): UiText =
    when (error) {
        is RepositoryError.SessionExpired ->
            UiText.Resource(R.string.error_credential_session_expired)
        is RepositoryError.InvalidCredential ->
            UiText.Resource(R.string.error_credential_invalid_reconfigure)
        is RepositoryError.RateLimited ->
            UiText.Resource(
                R.string.error_rate_limited_retry,
                listOf(
                    error.retryAfterSeconds?.let { UiText.Resource(R.string.error_rate_limited_retry_suffix, listOf(it)) } ?: "",
                ),
            )
        is RepositoryError.Network ->
            UiText.Resource(R.string.error_network_check)
        is RepositoryError.ServerError ->
            UiText.Resource(R.string.error_server_http, listOf(error.code))
        is RepositoryError.ParseError ->
            when (error.reason) {
                // This inner when has no else branch. Every new ParseErrorReason value must get
                // its own branch here, or the expression stops compiling.
                RepositoryError.ParseErrorReason.EMPTY_BODY ->
                    UiText.Resource(R.string.error_parse_empty_body)
                RepositoryError.ParseErrorReason.NOT_JSON_OBJECT ->
                    UiText.Resource(R.string.error_parse_not_json)
                RepositoryError.ParseErrorReason.NO_WINDOWS ->
                    UiText.Resource(R.string.error_parse_no_windows)
                RepositoryError.ParseErrorReason.NO_MODELS ->
                    UiText.Resource(R.string.error_parse_no_models)
                RepositoryError.ParseErrorReason.MODELS_EMPTY ->
                    UiText.Resource(R.string.error_parse_models_empty)
                RepositoryError.ParseErrorReason.MALFORMED_RESPONSE ->
                    UiText.Resource(R.string.error_parse_malformed)
            }
        is RepositoryError.Unknown ->
            UiText.Resource(R.string.common_unknown)
        else ->
            // 未映射的异常：有 message 则原样显示，否则显示未知
            error.message?.let(UiText::Dynamic) ?: UiText.Resource(R.string.common_unknown)
    }
