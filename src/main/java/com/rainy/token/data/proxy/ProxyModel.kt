/*
 * Pairs a model id with its ProviderKind, where the ProviderRegion is optional.
 */
package com.rainy.token.data.proxy

data class ProxyModel(
    val id: String,
    val provider: ProviderKind,
    val region: ProviderRegion? = null
)
