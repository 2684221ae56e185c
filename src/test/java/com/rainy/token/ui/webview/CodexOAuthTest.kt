/*
 * Exercises the Codex OAuth flow of CodexOAuthViewModel. The stub web login turns the view model's
 * authorize URL into a redirect callback, which is either pasted into the screen or handed
 * straight to the view model. A good callback makes the view model exchange the code with the
 * stubbed token endpoint and save a CodexCredential. Each bad callback must leave a specific
 * UiText error and nothing saved. The exchange finishes asynchronously, so the tests poll the UI
 * state while running queued main-looper work.
 */
package com.rainy.token.ui.webview

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rainy.token.R
import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class CodexOAuthTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Inject lateinit var repository: CredentialRepository
    @Inject lateinit var client: OkHttpClient

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        hilt.inject()
        // Starts each test with no Codex credential, which the last assertion of rejectedCallbacks
        // depends on.
        runBlocking { repository.remove(ServiceType.CODEX) }
    }

    @Test
    fun goodCallbackExchangesCodeAndSaves() {
        val vm = CodexOAuthViewModel(client, repository)
        var done = false
        compose.setContent { CodexOAuthScreen(onNavigateBack = {}, onLoginComplete = { done = true }, viewModel = vm) }
        // The callback carries a code= parameter and the state of this authUrl, as the rejected
        // cases below show by altering each one.
        val callback = Stubs.webLogin.authorizeCodex(vm.uiState.value.authUrl, "acct-1")
        // Types the callback into the screen's only text field.
        compose.onNode(hasSetTextAction()).performTextInput(callback)
        compose.onNodeWithText(context.getString(R.string.action_submit_callback)).performClick()
        // Up to 100 rounds of a 20 ms sleep and a main-looper idle, about 2 s in all, stopping
        // once the state is completed.
        repeat(100) { if (!vm.uiState.value.completed) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        compose.waitForIdle()
        assertTrue(done)

        val saved = runBlocking { repository.get(ServiceType.CODEX) } as Credential.CodexCredential
        // The stub issues tokens derived from the account id, and the account id is saved
        // alongside them.
        assertEquals(listOf("codex-at-acct-1", "codex-rt-acct-1", "acct-1"), listOf(saved.accessToken, saved.refreshToken, saved.accountId))
    }

    @Test
    fun rejectedCallbacks() {
        val vm = CodexOAuthViewModel(client, repository)
        // Returns the error once exchanging is false. A callback rejected before any exchange
        // returns at the first check; otherwise it gives up after 100 rounds and returns whatever
        // error is set.
        fun submit(url: String): UiText? {
            vm.updateCallbackUrl(url)
            vm.submitCallback()
            repeat(100) { if (!vm.uiState.value.exchanging) return vm.uiState.value.error; Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            return vm.uiState.value.error
        }
        val callback = Stubs.webLogin.authorizeCodex(vm.uiState.value.authUrl, "acct-2")
        assertEquals(UiText.Resource(R.string.error_oauth_url_prefix, listOf(CodexOAuthViewModel.REDIRECT_URI)),
            submit(callback.replace("localhost", "127.0.0.1")))
        // Renaming the code parameter leaves a valid prefix but no code.
        assertEquals(UiText.Resource(R.string.error_oauth_missing_code), submit(callback.replace("code=", "x=")))
        // An error parameter in the redirect is passed through as the failure reason.
        assertEquals(UiText.Resource(R.string.error_oauth_auth_failed, listOf("access_denied")),
            submit(CodexOAuthViewModel.REDIRECT_URI + "?error=access_denied"))
        // A callback of an earlier link no longer matches once the link is regenerated.
        vm.regenerateLink()
        assertEquals(UiText.Resource(R.string.error_oauth_state_mismatch), submit(callback))
        // The token endpoint refuses a code it never issued.
        val state = vm.uiState.value.authUrl.substringAfter("state=")
        assertEquals(UiText.Resource(R.string.error_oauth_token_exchange, listOf("HTTP 400")),
            submit(CodexOAuthViewModel.REDIRECT_URI + "?code=forged&state=$state"))
        // None of the five rejected callbacks saved a credential.
        assertNull(runBlocking { repository.get(ServiceType.CODEX) })
    }
}
