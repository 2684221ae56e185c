/*
 * An upstream reply whose body is read from an InputStream rather than held as bytes, together
 * with a close callback.
 */
package com.rainy.token.data.proxy

import java.io.InputStream

class ProxyUpstreamStream(
    val status: Int,
    val contentType: String,
    val input: InputStream,
    val close: () -> Unit
)
