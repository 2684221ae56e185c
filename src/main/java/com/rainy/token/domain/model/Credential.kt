/*
 * Holds the stored login data for each supported service as one sealed, serializable hierarchy.
 * Each subclass carries a ServiceType plus the fields that service's sign-in uses. The shared
 * abstract properties let callers read service and lastVerifiedAt without checking the subclass.
 * All properties are vals, so changed values are made with the data-class copy.
 */
package com.rainy.token.domain.model

import com.rainy.token.domain.service.ServiceType
import kotlinx.serialization.Serializable

@Serializable
sealed class Credential {
    abstract val service: ServiceType
    /**
     * Every subclass defaults this to 0 when no value is supplied.
     */
    abstract val lastVerifiedAt: Long

    @Serializable
    data class ApiKeyCredential(
        override val service: ServiceType,
        val key: String,
        override val lastVerifiedAt: Long = 0
    ) : Credential()

    /**
     * Every field except service has a default, so a session can hold whichever of cookies, token
     * or keys its service provides.
     */
    @Serializable
    data class SessionCredential(
        override val service: ServiceType,
        val cookies: List<CookieEntry> = emptyList(),
        val token: String? = null,
        val expiresAt: Long? = null,
        val authCookie: String? = null,
        val workspaceId: String? = null,
        val ollamaCookie: String? = null,
        val apiKey: String? = null,
        override val lastVerifiedAt: Long = 0
    ) : Credential()

    @Serializable
    data class WorkBuddyCredential(
        override val service: ServiceType,
        val accessToken: String,
        val refreshToken: String,
        val region: String = "CN",
        val expiresAt: Long = 0,
        override val lastVerifiedAt: Long = 0
    ) : Credential()

    /**
     * Unlike WorkBuddyCredential, expiresAt has no default here, so decoding fails when stored
     * JSON lacks it.
     */
    @Serializable
    data class CodexCredential(
        override val service: ServiceType,
        val accessToken: String,
        val refreshToken: String,
        val accountId: String,
        val expiresAt: Long,
        override val lastVerifiedAt: Long = 0
    ) : Credential()

    @Serializable
    data class Sub2ApiCredential(
        override val service: ServiceType,
        val baseUrl: String,
        val email: String,
        val password: String,
        val apiKey: String? = null,
        val authToken: String? = null,
        val siteIcon: String? = null,
        override val lastVerifiedAt: Long = 0
    ) : Credential()

    @Serializable
    data class TraeCredential(
        override val service: ServiceType,
        val jwt: String,
        val region: String = "CN",
        val deviceId: String? = null,
        val userId: String? = null,
        val lastCheckinDate: String? = null,
        val checkinDeviceId: String? = null,
        override val lastVerifiedAt: Long = 0
    ) : Credential()
}
