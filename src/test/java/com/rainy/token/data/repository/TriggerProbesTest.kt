/*
 * Checks that the Codex, OpenCode Go and Ollama repositories each send one short trigger request
 * to the in-process stubs and parse the reply into text, ids and token counts. It also checks that
 * a missing or refused key comes back as an InvalidCredential failure. setUp removes the three
 * credentials, so each test first registers a key or token with the stub and then saves the
 * matching credential. Both must be in place before trigger() runs.
 */
package com.rainy.token.data.repository

import com.rainy.token.Stubs
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Trigger probes: one short chat per service against the stub, parsed into a TriggerSummary. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class TriggerProbesTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var codex: CodexRepository
    @Inject lateinit var openCodeGo: OpenCodeGoRepository
    @Inject lateinit var ollama: OllamaRepository

    @Before
    fun setUp() = runTest {
        hilt.inject()
        // With no credential saved for these services, probeFailures can expect InvalidCredential
        // from Ollama without any request being made.
        listOf(ServiceType.CODEX, ServiceType.OPENCODE_GO, ServiceType.OLLAMA).forEach { credentials.remove(it) }
    }

    @Test
    fun probesParseReplies() = runTest {
        // The stub answers only for tokens listed in its accounts map, so the token is registered
        // before the credential naming it is saved.
        Stubs.codex.accounts["cx-token"] = com.rainy.token.stubs.CodexStub.Limits(10.0, 20.0)
        credentials.save(Credential.CodexCredential(ServiceType.CODEX, "cx-token", "rt", "acct", 0))
        val sse = codex.trigger().getOrThrow()
        assertEquals("echo: hi", sse.replyContent)
        assertEquals("resp_1", sse.responseId)
        // Token counts compare as strings, so the summary keeps them as text.
        assertEquals("1" to "2", sse.promptTokens to sse.completionTokens)

        Stubs.openCodeGo.apiKeys += "oc-key"
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, apiKey = "oc-key"))
        val chat = openCodeGo.trigger().getOrThrow()
        // totalTokens is "3", the prompt's 1 plus the completion's 2 in the stub's reply.
        assertEquals(listOf("echo: hi", "1", "2", "3"), listOf(chat.replyContent, chat.promptTokens, chat.completionTokens, chat.totalTokens))
        assertFalse(chat.isError)

        Stubs.ollama.apiKeys += "ol-key"
        credentials.save(Credential.SessionCredential(ServiceType.OLLAMA, apiKey = "ol-key"))
        assertEquals("echo: hi", ollama.trigger().getOrThrow().replyContent)
    }

    @Test
    fun probeFailures() = runTest {
        // No key saved: nothing is sent.
        assertTrue(ollama.trigger().exceptionOrNull() is RepositoryError.InvalidCredential)
        // A key the service rejects.
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, apiKey = "revoked"))
        // "revoked" was never added to the stub's apiKeys, so the stub refuses it. The repository
        // reports that refusal with the same InvalidCredential type as a missing key.
        assertTrue(openCodeGo.trigger().exceptionOrNull() is RepositoryError.InvalidCredential)
    }
}
