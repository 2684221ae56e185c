/*
 * Runs RefreshBalanceUseCase for DeepSeek, OpenCode Go, CommandCode Go, Codex, Ollama and
 * WorkBuddy against their stubs. It checks how each service's raw numbers become a Balance:
 * amount, unit, spent, quota, and the extras map of windows, resets and plan. Each test seeds a
 * stub, saves a credential, then calls the use case with a service type and optionally an account
 * id, sometimes reading the result back from BalanceCache. setUp removes every service's
 * credential and resets the WorkBuddy stub so nothing carries over. The last test pins how a
 * refused session and a missing credential map to RepositoryError types.
 */
package com.rainy.token.domain.usecase

import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.domain.model.CookieEntry
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.CodexStub
import com.rainy.token.stubs.OpenCodeGoStub
import com.rainy.token.stubs.WorkBuddyStub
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

/** Balances of every service through [RefreshBalanceUseCase] against the stubs. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class RefreshBalanceUseCaseTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var useCase: RefreshBalanceUseCase
    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var cache: BalanceCache

    @Before
    fun setUp() = runTest {
        hilt.inject()
        // Every ServiceType is cleared, so errorsMapToRepositoryErrors can rely on Codex having no
        // credential.
        ServiceType.entries.forEach { credentials.remove(it) }
        Stubs.workBuddy.reset()
    }

    @Test
    fun deepSeekBalance() = runTest {
        // The key's two balance parts are added: 100.0 + 10.5 = 110.5 CNY. The second part also
        // shows up as granted_balance, formatted to two decimals.
        Stubs.deepSeek.balances["sk-ds"] = 100.0 to 10.5
        credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-ds"))
        val balance = useCase(ServiceType.DEEPSEEK).getOrThrow()
        assertEquals(110.5 to "CNY", balance.amount to balance.unit)
        assertEquals("10.50", balance.extras["granted_balance"])
        // Called with no account id, cache.get finds the balance the use case just stored.
        assertEquals(balance, cache.get(ServiceType.DEEPSEEK)?.balance)
    }

    @Test
    fun openCodeGoBalance() = runTest {
        Stubs.openCodeGo.sessions["auth-1"] = "wrk_1"
        // Windows are keyed by the workspace id the session maps to, and each Window is used then
        // limit. Only the monthly window has a reset time.
        Stubs.openCodeGo.windows["wrk_1"] = mapOf(
            "5h" to OpenCodeGoStub.Window(1.5, 12.0),
            "monthly" to OpenCodeGoStub.Window(20.0, 60.0, resetAt = 1_700_000_000_000),
        )
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "auth-1", workspaceId = "wrk_1"))
        val balance = useCase(ServiceType.OPENCODE_GO).getOrThrow()
        // The monthly window gives the totals: quota 60, spent 20, remaining 60 − 20 = 40. The 5h
        // window appears only as an extra.
        assertEquals(listOf(40.0, 20.0, 60.0), listOf(balance.amount, balance.totalSpent, balance.totalQuota))
        assertEquals("1.5", balance.extras["window:5h"])
        // The reset time is passed through unchanged as a millisecond string.
        assertEquals("1700000000000", balance.extras["reset:monthly"])
    }

    @Test
    fun commandCodeGoBalance() = runTest {
        // The pair is spent then quota, so remaining is 10.0 − 2.5 = 7.5.
        Stubs.commandCodeGo.credits["cc-token"] = 2.5 to 10.0
        // This credential carries a cookie and a token; the second save below carries a cookie
        // only and replaces it.
        credentials.save(Credential.SessionCredential(ServiceType.COMMANDCODE_GO, listOf(CookieEntry("s", "1")), "cc-token"))
        val balance = useCase(ServiceType.COMMANDCODE_GO).getOrThrow()
        assertEquals(listOf(7.5, 2.5, 10.0), listOf(balance.amount, balance.totalSpent, balance.totalQuota))
        // A cookie the service refuses, sent without a token, is an expired session rather than a network error.
        credentials.save(Credential.SessionCredential(ServiceType.COMMANDCODE_GO, listOf(CookieEntry("s", "2"))))
        assertTrue(useCase(ServiceType.COMMANDCODE_GO).exceptionOrNull() is RepositoryError.SessionExpired)
    }

    @Test
    fun codexAndOllamaWindows() = runTest {
        // Codex limits are percentages used per window, and this resetAt is in seconds.
        Stubs.codex.accounts["cx-1"] = CodexStub.Limits(25.0, 60.0, resetAt = 1_700_000_000)
        credentials.save(Credential.CodexCredential(ServiceType.CODEX, "cx-1", "rt", "acct", 0))
        val codex = useCase(ServiceType.CODEX).getOrThrow()
        assertEquals(75.0 to "%", codex.amount to codex.unit)
        // Remaining is 100 − 25 = 75 percent, from the 5h window. The weekly reset comes out in
        // milliseconds, 1_700_000_000 × 1000, and the plan comes from the stub's reply.
        assertEquals(listOf("25.0", "60.0", "1700000000000", "plus"),
            listOf("window:5h", "window:weekly", "reset:weekly", "plan").map { codex.extras[it] })

        // Ollama usage is keyed by the session cookie. Remaining is 100 − 12.5 = 87.5, and the
        // second value becomes the weekly window.
        Stubs.ollama.usage["wos-1"] = 12.5 to 40.0
        credentials.save(Credential.SessionCredential(ServiceType.OLLAMA, ollamaCookie = "wos-1"))
        val ollama = useCase(ServiceType.OLLAMA).getOrThrow()
        assertEquals(87.5, ollama.amount, 0.0)
        assertEquals("40.0", ollama.extras["window:weekly"])
    }

    @Test
    fun accountScopedBalancesResolveDefaultAccount() = runTest {
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1").apply {
            packages += WorkBuddyStub.Pkg("P1", "专业版", size = 100.0, used = 40.0)
        }
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-2", "rt-2").apply {
            packages += WorkBuddyStub.Pkg("P2", "专业版", size = 100.0, used = 90.0)
        }
        // The first account has 60 left, while the second, made default below, has 100 − 90 = 10.
        // So 10.0 proves the default was used.
        credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1"))
        val second = credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-2", "rt-2"))
        credentials.setDefaultAccount(ServiceType.WORKBUDDY, second)
        // A null or blank id is the default account: its balance, cached under its id, no new account.
        assertEquals(10.0, useCase(ServiceType.WORKBUDDY).getOrThrow().amount, 0.001)
        assertEquals(10.0, useCase(ServiceType.WORKBUDDY, " ").getOrThrow().amount, 0.001)
        assertEquals(10.0, cache.get(ServiceType.WORKBUDDY, second)!!.balance.amount, 0.001)
        // Still two accounts: resolving the default saved no new one.
        assertEquals(2, credentials.accountsFor(ServiceType.WORKBUDDY).size)
    }

    @Test
    fun errorsMapToRepositoryErrors() = runTest {
        // A session the service no longer accepts is reported as expired, which the UI maps to "log in again".
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "stale", workspaceId = "wrk_1"))
        // The OpenCode Go stub holds no session named stale, so the service refuses it.
        assertTrue(useCase(ServiceType.OPENCODE_GO).exceptionOrNull() is RepositoryError.SessionExpired)
        // A service with no credential is an invalid credential.
        assertTrue(useCase(ServiceType.CODEX).exceptionOrNull() is RepositoryError.InvalidCredential)
    }
}
