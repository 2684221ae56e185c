/*
 * Contract for a local proxy server that is started with a config, stopped, and observed through a
 * running flag.
 */
package com.rainy.token.data.proxy

import kotlinx.coroutines.flow.StateFlow

interface LocalProxyServer {
    val isRunning: StateFlow<Boolean>
    fun start(config: ProxyServerConfig): Result<Unit>
    fun stop()
}
