/*
 * Checks Sub2ApiRepository against the Sub2API stub: balance by API key and by panel token with
 * re-login, panel login with optional TOTP, site info, hourly trend, per-window model stats and
 * per-key usage. setUp gives one user a balance of 12.5, two groups, two keys ("main" in group 1,
 * "spare" ungrouped) and four records. Three are from today and one from 40 days ago, so each
 * query's time window decides which records count.
 */
package com.rainy.token.data.repository

import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.repository.Sub2ApiRepository.KeyUsageStat
import com.rainy.token.data.repository.Sub2ApiRepository.PanelSiteInfo
import com.rainy.token.data.repository.Sub2ApiRepository.WindowModelStats
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.Sub2ModelStat
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.Sub2ApiStub
import com.rainy.token.stubs.Sub2ApiStub.Record
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.LocalDate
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
class Sub2ApiRepositoryTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject
    lateinit var repository: Sub2ApiRepository

    @Inject
    lateinit var credentials: CredentialRepository

    @Inject
    lateinit var balanceCache: BalanceCache

    private val stub = Stubs.sub2Api
    /**
     * A getter, so the stub server's base URL is read each time it is used.
     */
    private val base get() = Stubs.server.baseUrl
    private val today = LocalDate.now()
    private lateinit var k1: Sub2ApiStub.Key
    private lateinit var k2: Sub2ApiStub.Key

    @Before
    fun setUp() = runTest {
        hilt.inject()
        credentials.remove(ServiceType.SUB2API)
        stub.reset()
        stub.users += Sub2ApiStub.User("a@x", "pw", balance = 12.5)
        stub.groups += listOf(Sub2ApiStub.Group(1, "default"), Sub2ApiStub.Group(2, "vip", 2.0))
        k1 = stub.addKey("a@x", "main", groupId = 1)
        k2 = stub.addKey("a@x", "spare")
        stub.records += listOf(
            Record(k1.id, "gpt-a", today.atTime(9, 15), 100, 50, 0.5),
            Record(k1.id, "gpt-a", today.atTime(14, 5), 200, 100, 1.0),
            Record(k2.id, "gpt-b", today.atTime(14, 30), 1000, 0, 2.0),
            Record(k1.id, "gpt-c", today.minusDays(40).atTime(10, 0), 10, 10, 0.25),
        )
    }

    /**
     * Which of apiKey and token is set selects the path the repository takes, by key or by panel.
     */
    private fun cred(apiKey: String? = null, token: String? = null) =
        Credential.Sub2ApiCredential(ServiceType.SUB2API, base, "a@x", "pw", apiKey = apiKey, authToken = token)

    private suspend fun login() = repository.loginPanel(base, "a@x", "pw").getOrThrow()

    @Test
    fun apiKeyBalanceAndBadKey() = runTest {
        // Saving without an id creates an account, and fetchBalance() with no id then resolves to
        // it as the default.
        val id = credentials.save(cred(apiKey = k1.key))
        val balance = repository.fetchBalance().getOrThrow()
        assertEquals(12.5, balance.amount, 0.0)
        // 1.75 = 0.5 + 1.0 + 0.25, all from k1's records including the one from 40 days ago; k2's
        // 2.0 is excluded because an API key sees only its own usage.
        assertEquals(1.75, balance.totalSpent!!, 1e-9)
        val detail = balance.sub2UsageDetail!!
        // gpt-b belongs to k2, so only k1's models gpt-a and gpt-c appear.
        assertEquals(listOf("gpt-a", "gpt-c"), detail.modelStats.map { it.model })
        // One entry per day with usage, oldest first.
        assertEquals(listOf(today.minusDays(40).toString(), today.toString()), detail.dailyUsage.map { it.date })
        // A null id means the default account: the credential is saved back there, not as a new account.
        assertEquals(listOf(id), credentials.accountsFor(ServiceType.SUB2API).map { it.id })
        assertTrue(credentials.get(ServiceType.SUB2API, id)!!.lastVerifiedAt > 0)
        assertEquals(balance, balanceCache.get(ServiceType.SUB2API, id)?.balance)

        // Replacing the key under the same id with one the stub doesn't know turns the fetch into
        // InvalidCredential.
        credentials.save(cred(apiKey = "sk-bad"), id)
        assertTrue(repository.fetchBalance(id).exceptionOrNull() is RepositoryError.InvalidCredential)
    }

    @Test
    fun panelBalanceReloginsOnExpiredToken() = runTest {
        // The stub doesn't know "jwt-expired", so the fetch must log in again with the stored
        // email and password.
        val id = credentials.save(cred(token = "jwt-expired"))
        val balance = repository.fetchBalance(id).getOrThrow()
        assertEquals(12.5, balance.amount, 0.0)
        // This month's spend; the models and days cover the last 90 days.
        assertEquals(3.5, balance.totalSpent!!, 1e-9)
        // gpt-b's entry shows 1000 tokens (1000 input + 0 output) and a cost of 2.
        assertEquals("1000 tok · \$2", balance.extras["model:gpt-b"])
        assertEquals(listOf("gpt-a", "gpt-b", "gpt-c"), balance.sub2UsageDetail!!.modelStats.map { it.model })
        assertEquals(listOf(today.minusDays(40).toString(), today.toString()), balance.sub2UsageDetail!!.dailyUsage.map { it.date })
        val saved = credentials.get(ServiceType.SUB2API, id) as Credential.Sub2ApiCredential
        // The re-login token was saved back, and the stub maps it to a@x.
        assertEquals("a@x", stub.tokens[saved.authToken])
    }

    @Test
    fun loginSiteInfoAndUsageStats() = runTest {
        stub.users += Sub2ApiStub.User("t@x", "pw", totp = "123456")
        // Without the TOTP code the login is refused. At 650 the same login succeeds with the
        // code, even with a trailing slash on the base URL.
        assertTrue(repository.loginPanel(base, "t@x", "pw").exceptionOrNull() is RepositoryError.InvalidCredential)
        assertEquals("t@x", stub.tokens[repository.loginPanel("$base/", "t@x", "pw", "123456").getOrThrow()])
        assertEquals(PanelSiteInfo("Stub Panel", "$base/logo.png"), repository.fetchSiteInfo(base))

        val token = login()
        val id = credentials.save(cred(apiKey = k1.key, token = token))
        // Today's records are grouped by hour: 09:15 falls in 09:00, and 14:05 falls in 14:00.
        assertEquals(listOf("09:00", "14:00"), repository.fetchHourlyTrend(today, id).getOrThrow().map { it.date })
        // Panel token plus API key: that key's own models.
        val week = today.minusDays(6)
        // Row for gpt-a: 2 requests, 100 + 200 input, 50 + 100 output, 450 tokens and a cost of
        // 0.5 + 1.0. gpt-c is 40 days old, outside the window from today minus 6 days to today.
        assertEquals(
            WindowModelStats(listOf(Sub2ModelStat("gpt-a", 2, 300, 150, 450, 1.5)), allTime = false),
            repository.fetchWindowModelStats(week, today, id).getOrThrow(),
        )
        // Panel token alone: the whole account, highest cost first.
        credentials.save(cred(token = token), id)
        // gpt-b costs 2.0 and gpt-a 1.5, so gpt-b comes first.
        assertEquals(listOf("gpt-b", "gpt-a"), repository.fetchWindowModelStats(week, today, id).getOrThrow().stats.map { it.model })
        // Ordered by cost, "spare" (2.0, no group) comes before "main". "main" shows group 1's
        // name "default", with 2 requests and 100 + 50 + 200 + 100 = 450 tokens.
        assertEquals(
            listOf(KeyUsageStat(k2.id, "spare", null, 1, 1000, 2.0), KeyUsageStat(k1.id, "main", "default", 2, 450, 1.5)),
            repository.fetchKeyUsageStats(today, today, id).getOrThrow(),
        )
    }
}
