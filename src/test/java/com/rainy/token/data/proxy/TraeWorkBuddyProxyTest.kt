/*
 * Checks that the Trae and WorkBuddy model providers refresh their lists from the stubs using
 * saved credentials, and that WorkBuddyChatProxy finds no upstream for an account id it has no
 * credential for. setUp clears both services, resets both stubs and saves one credential for each,
 * with WorkBuddy in region INTL.
 */
package com.rainy.token.data.proxy

import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.WorkBuddyStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class TraeWorkBuddyProxyTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var traeModels: TraeModelProvider
    @Inject lateinit var workBuddyModels: WorkBuddyModelProvider
    @Inject lateinit var workBuddyChat: WorkBuddyChatProxy

    @Before
    fun setUp() = runTest {
        hilt.inject()
        credentials.remove(ServiceType.TRAE)
        credentials.remove(ServiceType.WORKBUDDY)
        Stubs.trae.reset()
        Stubs.workBuddy.reset()
        Stubs.trae.accounts += TraeStub.Account("jwt-1")
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1")
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-1"))
        // Region INTL here matches the later refreshFor(ProviderRegion.INTL) call.
        credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1", region = "INTL"))
    }

    @Test
    fun modelListsRefreshFromTheAccount() = runTest {
        Stubs.trae.models += listOf("glm-9" to "GLM-9", "kimi-x" to "Kimi X")
        Stubs.workBuddy.models += "hy9" to "HY 9"
        // refreshFor returns true on success, and the list keeps the stub's order, with each
        // id/name pair becoming a TraeModel.
        assertTrue(traeModels.refreshFor(ProviderRegion.CN))
        assertEquals(listOf(TraeModelProvider.TraeModel("glm-9", "GLM-9"), TraeModelProvider.TraeModel("kimi-x", "Kimi X")), traeModels.models.value)
        assertTrue(workBuddyModels.refreshFor(ProviderRegion.INTL))
        // Only ids are compared for WorkBuddy; the display name "HY 9" is not checked.
        assertEquals(listOf("hy9"), workBuddyModels.models.value.map { it.id })
        // An account without a credential has no upstream.
        assertNull(workBuddyChat.forwardChat("{}", "missing"))
    }
}
