package com.rainy.token.data.repository

import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.CookieEntry
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.CodexStub
import com.rainy.token.stubs.OpenCodeGoStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class BalanceRepositoriesTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var cache: BalanceCache
    @Inject lateinit var deepSeek: DeepSeekRepository
    @Inject lateinit var openCodeGo: OpenCodeGoRepository
    @Inject lateinit var commandCodeGo: CommandCodeGoRepository
    @Inject lateinit var codex: CodexRepository
    @Inject lateinit var ollama: OllamaRepository

    @Before
    fun setUp() = runTest {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
    }

    @Test
    fun deepSeekBalance() = runTest {
        Stubs.deepSeek.balances["sk-ds"] = 100.0 to 10.5
        credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-ds"))
        val balance = deepSeek.fetchBalance().getOrThrow()
        assertEquals(110.5 to "CNY", balance.amount to balance.unit)
        assertEquals("10.50", balance.extras["granted_balance"])
        assertEquals(balance, cache.get(ServiceType.DEEPSEEK)?.balance)
    }

    @Test
    fun openCodeGoBalanceAndModelWindow() = runTest {
        Stubs.openCodeGo.sessions["auth-1"] = "wrk_1"
        Stubs.openCodeGo.windows["wrk_1"] = mapOf(
            "5h" to OpenCodeGoStub.Window(1.5, 12.0),
            "monthly" to OpenCodeGoStub.Window(20.0, 60.0, resetAt = 1_700_000_000_000),
        )
        Stubs.openCodeGo.modelCosts["wrk_1"] = mapOf("5h" to mapOf("glm-4.7" to 300L, "kimi-k2" to 100L))
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "auth-1", workspaceId = "wrk_1"))
        val balance = openCodeGo.fetchBalance().getOrThrow()
        assertEquals(listOf(40.0, 20.0, 60.0), listOf(balance.amount, balance.totalSpent, balance.totalQuota))
        assertEquals("1.5", balance.extras["window:5h"])
        assertEquals("1700000000000", balance.extras["reset:monthly"])

        val rows = openCodeGo.fetchModelWindow("wrk_1", "auth-1", "5h")!!.models
        assertEquals(listOf("glm-4.7" to 75.0, "kimi-k2" to 25.0), rows.map { it.model to it.contributionPercent })
    }

    @Test
    fun commandCodeGoBalance() = runTest {
        Stubs.commandCodeGo.credits["cc-token"] = 2.5 to 10.0
        credentials.save(Credential.SessionCredential(ServiceType.COMMANDCODE_GO, listOf(CookieEntry("s", "1")), "cc-token"))
        val balance = commandCodeGo.fetchBalance().getOrThrow()
        assertEquals(listOf(7.5, 2.5, 10.0), listOf(balance.amount, balance.totalSpent, balance.totalQuota))
        assertEquals("USD", balance.unit)
    }

    @Test
    fun codexAndOllamaWindows() = runTest {
        Stubs.codex.accounts["cx-1"] = CodexStub.Limits(25.0, 60.0, resetAt = 1_700_000_000)
        credentials.save(Credential.CodexCredential(ServiceType.CODEX, "cx-1", "rt", "acct", 0))
        val codexBalance = codex.fetchBalance().getOrThrow()
        assertEquals(75.0 to "%", codexBalance.amount to codexBalance.unit)
        assertEquals(listOf("25.0", "60.0", "1700000000000", "plus"),
            listOf("window:5h", "window:weekly", "reset:weekly", "plan").map { codexBalance.extras[it] })

        Stubs.ollama.usage["wos-1"] = 12.5 to 40.0
        credentials.save(Credential.SessionCredential(ServiceType.OLLAMA, ollamaCookie = "wos-1"))
        val ollamaBalance = ollama.fetchBalance().getOrThrow()
        assertEquals(87.5, ollamaBalance.amount, 0.0)
        assertEquals("40.0", ollamaBalance.extras["window:weekly"])
    }

    @Test
    fun errorsMapToRepositoryErrors() = runTest {
        // A session the service no longer accepts is reported as expired, and nothing is cached.
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "stale", workspaceId = "wrk_1"))
        assertTrue(openCodeGo.fetchBalance().exceptionOrNull() is RepositoryError.SessionExpired)
        // A rejected API key is an invalid credential; a missing one too.
        credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-wrong"))
        assertTrue(deepSeek.fetchBalance().exceptionOrNull() is RepositoryError.InvalidCredential)
        assertTrue(codex.fetchBalance().exceptionOrNull() is RepositoryError.InvalidCredential)
    }
}
