/*
 * Holds, in one immutable value, the inputs, flags and message for a screen that edits an
 * account's credentials, with groups of fields named after individual services.
 */
package com.rainy.token.ui.settings

import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText

/**
 * Every property has a default, so the no-argument constructor gives a blank form: nullable fields
 * null, strings empty, flags false and counts zero, except traeRegion, which starts as "CN", and
 * sub2LoginMode, which starts as "account". As a data class it has copy, which changes chosen
 * fields and keeps the rest.
 */
data class CredentialEditUiState(
    val service: ServiceType? = null,
    val accountId: String? = null,
    val accountLabel: String? = null,
    val accountIndex: Int = 0,
    val isApiKeyService: Boolean = false,
    val loginUrl: String = "",
    val apiKey: String = "",
    val cookieInput: String = "",
    val authCookie: String = "",
    val workspaceId: String = "",
    val cookieCount: Int = 0,
    val hasExisting: Boolean = false,
    val codexAuthJson: String = "",
    val ollamaCookie: String = "",
    val triggerApiKey: String = "",
    val traeJwt: String = "",
    val traeRegion: String = "CN",
    val traeCheckinDeviceId: String = "",
    val workBuddyAccess: String = "",
    val workBuddyRefresh: String = "",
    val sub2BaseUrl: String = "",
    val sub2Email: String = "",
    val sub2Password: String = "",
    val sub2ApiKey: String = "",
    val sub2PanelToken: String? = null,
    val sub2SiteName: String? = null,
    val sub2SiteIcon: String? = null,
    val sub2SiteLoading: Boolean = false,
    val sub2LoggingIn: Boolean = false,
    val sub2LoginMode: String = "account",
    val sub2Totp: String = "",
    val message: UiText? = null,
)
