/*
 * An upstream reply held whole in memory: status code, content type and raw body bytes.
 */
package com.rainy.token.data.proxy

data class ProxyUpstreamResponse(
    val status: Int,
    val contentType: String,
    val body: ByteArray
)
