/*
 * Proxy server settings: port 8787 by default, and the API key is optional.
 */
package com.rainy.token.data.proxy

data class ProxyServerConfig(
    val port: Int = 8787,
    val apiKey: String? = null
)
