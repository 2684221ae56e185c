/*
 * Checks TraeRepository against the Trae stub for account jwt-1, which has three packs: Pro (limit
 * 500, used 120.5), Work (limit 100, unused, flagged work) and Lite (no limit, used 3). One test
 * checks the balance summed from the limited packs and the packs JSON stored in extras. The other
 * checks check-in refusals for a blocked device and for the INTL region.
 */
package com.rainy.token.data.repository

import com.rainy.token.Stubs
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.TraeStub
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
class TraeRepositoryTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var repository: TraeRepository
    @Inject lateinit var credentials: CredentialRepository

    @Before
    fun setUp() = runTest {
        hilt.inject()
        credentials.remove(ServiceType.TRAE)
        Stubs.trae.reset()
        Stubs.trae.accounts += TraeStub.Account("jwt-1").apply {
            packs += TraeStub.Pack("Pro", limit = 500, used = 120.5)
            packs += TraeStub.Pack("Work", limit = 100, used = 0.0, work = true)
            packs += TraeStub.Pack("Lite", limit = null, used = 3.0)
        }
    }

    /**
     * Each call saves a new credential for jwt-1 and returns its id, so one test can save several
     * with different regions or devices.
     */
    private suspend fun save(region: String = "CN", device: String? = "dev-1") =
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-1", region, checkinDeviceId = device))

    @Test
    fun balanceSumsLimitedPacks() = runTest {
        val balance = repository.fetchBalance(save()).getOrThrow()
        // 479.5 = (500 − 120.5) + (100 − 0); the unlimited Lite pack is left out of the balance.
        assertEquals(479.5, balance.amount, 0.001)
        // 600 = 500 + 100, again leaving out the unlimited pack.
        assertEquals(600.0, balance.totalQuota!!, 0.001)
        val packs = balance.extras.getValue(TraeRepository.KEY_PACKS)
        // Matched as literal text, so field order and number formatting matter; remaining is
        // 100.0, the limit minus usage.
        assertTrue(packs, packs.contains("\"name\":\"Work\",\"limit\":100,\"used\":0.0,\"remaining\":100.0,\"unlimited\":false,\"work\":true"))
        // A pack with no limit is written with remaining null and unlimited true.
        assertTrue(packs, packs.contains("\"remaining\":null,\"unlimited\":true"))
    }

    @Test
    fun checkInRefusals() = runTest {
        Stubs.trae.blockedDevices += "dev-2"
        val blocked = repository.checkIn(save(device = "dev-2")).getOrThrow()
        // Both the outcome and the raw code from the stub come back together for a blocked device.
        assertEquals(TraeRepository.CheckinOutcome.DEVICE_BLOCKED to 20002L, blocked.outcome to blocked.code)
        // With region INTL the result is INTL_UNSUPPORTED, even though dev-1 is not blocked.
        assertEquals(TraeRepository.CheckinOutcome.INTL_UNSUPPORTED, repository.checkIn(save("INTL")).getOrThrow().outcome)
    }
}
