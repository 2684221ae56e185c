/*
 * Exercises CredentialRepository through Hilt's test graph, with every test starting from no
 * credentials. One test covers a multi-account service: distinct ids, the first saved account
 * becoming the default, updates in place by id, and clearing a label. The other covers a
 * single-account service whose save returns an empty id and overwrites, plus the status derived
 * for each service.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
class CredentialRepositoryTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject
    lateinit var repository: CredentialRepository

    @Before
    fun setUp() = runTest {
        hilt.inject()
        // remove is called for every type, including ones never saved, and the setup relies on
        // that not failing.
        ServiceType.entries.forEach { repository.remove(it) }
    }

    /**
     * The repository only stores this credential, so nothing connects to port 1.
     */
    private fun sub2(email: String) =
        Credential.Sub2ApiCredential(ServiceType.SUB2API, "http://127.0.0.1:1", email, "pw")

    @Test
    fun multiAccountSaveAndUpdate() = runTest {
        val first = repository.save(sub2("a@x"))
        val second = repository.save(sub2("b@x"))
        assertNotEquals(first, second)
        // The first saved account is the default, and get without an id returns that same account.
        assertEquals(first, repository.getDefaultAccount(ServiceType.SUB2API)?.id)
        assertEquals("a@x", (repository.get(ServiceType.SUB2API) as Credential.Sub2ApiCredential).email)

        // Saving under an existing id updates that account instead of adding one.
        assertEquals(second, repository.save(sub2("b2@x"), second))
        // Still two accounts after the update, so no third one was added.
        assertEquals(2, repository.accountsFor(ServiceType.SUB2API).size)
        assertEquals("b2@x", (repository.get(ServiceType.SUB2API, second) as Credential.Sub2ApiCredential).email)
        // A blank name clears the label.
        repository.renameAccount(ServiceType.SUB2API, first, "  ")
        // first() is the first account, whose label is null after a whitespace-only rename.
        assertNull(repository.accountsFor(ServiceType.SUB2API).first().label)
    }

    @Test
    fun singleAccountServiceAndStatuses() = runTest {
        assertEquals("", repository.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-1")))
        // Saving again replaces the earlier key instead of adding a second account, as the next
        // two assertions show.
        repository.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-2", lastVerifiedAt = 5))
        assertEquals("sk-2", (repository.get(ServiceType.DEEPSEEK) as Credential.ApiKeyCredential).key)
        assertTrue(repository.accountsFor(ServiceType.DEEPSEEK).isEmpty())

        val statuses = repository.statusForAll().associateBy { it.service }
        // A saved key counts as OK and carries its lastVerifiedAt of 5 into the status.
        assertEquals(CredentialStatus(ServiceType.DEEPSEEK, CredentialStatus.State.OK, 5), statuses[ServiceType.DEEPSEEK])
        // getValue would throw if CODEX were absent, so statusForAll also lists services with no
        // credential.
        assertEquals(CredentialStatus.State.NOT_CONFIGURED, statuses.getValue(ServiceType.CODEX).state)

        repository.save(Credential.SessionCredential(ServiceType.OLLAMA, ollamaCookie = "c", expiresAt = 1))
        // An expiresAt of 1 lies in the past, so the session reads as EXPIRED.
        assertEquals(CredentialStatus.State.EXPIRED, repository.statusFor(ServiceType.OLLAMA).state)
    }
}
