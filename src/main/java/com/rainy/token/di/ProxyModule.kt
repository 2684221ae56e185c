package com.rainy.token.di

import com.rainy.token.data.proxy.KtorLocalProxyServer
import com.rainy.token.data.proxy.LocalProxyServer
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class ProxyModule {
    /** 本地代理网关：Ktor CIO 实现。 */
    @Binds
    abstract fun localProxyServer(impl: KtorLocalProxyServer): LocalProxyServer
}
