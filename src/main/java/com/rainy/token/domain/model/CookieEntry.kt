package com.rainy.token.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class CookieEntry(val name: String, val value: String)
