/*
 * Exercises WorkBuddyRepository.fetchBalance against the WorkBuddy stub. It checks that the
 * balance is summed over an account's packages and cached per account id. It also checks that a
 * stale access token is refreshed and the new token pair is written back to the credential store.
 * setUp resets the stub and registers one account with a paid package and a gift package. Each
 * test then saves a credential whose tokens decide whether the stub accepts the first call.
 */
package com.rainy.token.data.repository

import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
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

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class WorkBuddyRepositoryTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var repository: WorkBuddyRepository
    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var cache: BalanceCache

    /**
     * The account seeded in setUp; after a refresh, the saved credential is compared against its
     * token fields.
     */
    private lateinit var account: WorkBuddyStub.Account

    @Before
    fun setUp() = runTest {
        hilt.inject()
        credentials.remove(ServiceType.WORKBUDDY)
        // Resetting first means the account added below is not stacked on accounts left by earlier
        // tests.
        Stubs.workBuddy.reset()
        account = WorkBuddyStub.Account("at-1", "rt-1").apply {
            packages += WorkBuddyStub.Pkg("P1", "专业版", size = 1000.0, used = 250.0, expireAt = "2030-01-01 00:00:00")
            packages += WorkBuddyStub.Pkg("G1", "赠送包", size = 50.0, used = 0.0)
        }
        Stubs.workBuddy.accounts += account
    }

    /**
     * Returns the stored account id, which fetchBalance and credentials.get take to pick this
     * account.
     */
    private suspend fun save(access: String, refresh: String = "rt-1") =
        credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, access, refresh))

    @Test
    fun balanceSumsPackagesWithDetailRows() = runTest {
        val id = save("at-1")
        val balance = repository.fetchBalance(id).getOrThrow()
        // Remaining credits are (1000 − 250) + (50 − 0) = 800, and the total quota is the sum of
        // sizes, 1000 + 50 = 1050.
        assertEquals(800.0, balance.amount, 0.001)
        assertEquals("Credits", balance.unit)
        assertEquals(1050.0, balance.totalQuota!!, 0.001)
        // The raw detail extra holds per-package JSON, recognised here by P1's expiry string.
        assertTrue(balance.extras.getValue(WorkBuddyRepository.KEY_DETAIL_RAW).contains("\"expireAt\":\"2030-01-01 00:00:00\""))
        // The same balance is cached under the service and this account id.
        assertEquals(balance, cache.get(ServiceType.WORKBUDDY, id)?.balance)
    }

    @Test
    fun expiredTokenIsRefreshedAndSaved() = runTest {
        // The stub account holds at-1, not at-stale, so the balance call can only succeed after
        // the repository refreshes with rt-1.
        val id = save("at-stale")
        assertTrue(repository.fetchBalance(id).isSuccess)
        val saved = credentials.get(ServiceType.WORKBUDDY, id) as Credential.WorkBuddyCredential
        // The stored pair now matches the tokens the stub account carries after the refresh, and
        // expiresAt lies in the future.
        assertEquals(account.accessToken to account.refreshToken, saved.accessToken to saved.refreshToken)
        assertTrue(saved.expiresAt > System.currentTimeMillis())

        // A refused refresh token leaves the credential invalid.
        val other = save("at-stale", refresh = "rt-unknown")
        // With rt-unknown the refresh itself is refused, and fetchBalance reports
        // InvalidCredential.
        assertTrue(repository.fetchBalance(other).exceptionOrNull() is RepositoryError.InvalidCredential)
    }
}
