/*
 * Replaces the app's NetworkModule in every Hilt test, so the singleton OkHttpClient comes from
 * one stub server. That server and each service stub are held as JVM-wide state in Stubs. Tests
 * change and reset stub state through Stubs, and the same objects persist across tests in one JVM.
 */
package com.rainy.token

import com.rainy.token.di.NetworkModule
import com.rainy.token.stubs.CodexStub
import com.rainy.token.stubs.CommandCodeGoStub
import com.rainy.token.stubs.DeepSeekStub
import com.rainy.token.stubs.OllamaStub
import com.rainy.token.stubs.OpenCodeGoStub
import com.rainy.token.stubs.StubServer
import com.rainy.token.stubs.Sub2ApiStub
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.UpdateStub
import com.rainy.token.stubs.WebLoginStub
import com.rainy.token.stubs.WorkBuddyStub
import dagger.Module
import dagger.Provides
import dagger.hilt.components.SingletonComponent
import dagger.hilt.testing.TestInstallIn
import javax.inject.Singleton
import okhttp3.OkHttpClient

/** Every test's OkHttpClient sends its requests to the shared stub server on 127.0.0.1. */
@Module
@TestInstallIn(components = [SingletonComponent::class], replaces = [NetworkModule::class])
object TestNetworkModule {
    @Provides
    @Singleton
    fun okHttpClient(): OkHttpClient = Stubs.server.client()
}

/** The stub server of the test JVM, with the state of each stubbed service. */
object Stubs {
    val workBuddy = WorkBuddyStub()
    val trae = TraeStub()
    val sub2Api = Sub2ApiStub()
    val deepSeek = DeepSeekStub()
    val openCodeGo = OpenCodeGoStub()
    val commandCodeGo = CommandCodeGoStub()
    val ollama = OllamaStub()
    val codex = CodexStub()
    val webLogin = WebLoginStub()
    val update = UpdateStub()
    /**
     * Lazy, so the server starts on first access, whether from okHttpClient or a test reading
     * Stubs.server.baseUrl. What start() returns is the value kept.
     */
    val server: StubServer by lazy {
        StubServer(listOf(workBuddy, trae, sub2Api, deepSeek, openCodeGo, commandCodeGo, ollama, codex, webLogin, update)).start()
    }
}
