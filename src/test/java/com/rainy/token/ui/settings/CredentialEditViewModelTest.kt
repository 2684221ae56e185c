/*
 * Exercises CredentialEditViewModel service by service against the stubs: testing an API key and
 * rolling back a failed test, saving session credentials, importing a Codex auth.json, saving and
 * deleting Trae and WorkBuddy accounts, the Sub2API site-name lookup and panel login, plus the
 * screen's empty-field error. setUp removes stored credentials for every service, so each test
 * starts unconfigured. `editor` loads a service and waits for the view model's coroutines to
 * finish; `messageOf` clears the previous message, runs one action and returns the next message
 * resolved to text through the app context. `await` advances the looper clock as well as running
 * it, so delayed work also completes.
 */
package com.rainy.token.ui.settings

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.stubs.OpenCodeGoStub
import com.rainy.token.stubs.Sub2ApiStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.Duration
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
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
class CredentialEditViewModelTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Inject lateinit var credentials: CredentialRepository
    /**
     * Passed as a Provider, matching the view model's constructor, which takes the provider rather
     * than the use case itself.
     */
    @Inject lateinit var refreshBalance: Provider<RefreshBalanceUseCase>
    @Inject lateinit var sub2Api: Sub2ApiRepository

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
    }

    private fun editor(type: ServiceType, accountId: String? = null) =
        CredentialEditViewModel(credentials, refreshBalance, sub2Api).apply { load(type, accountId); await { viewModelScope.coroutineContext.job.children.none() } }

    /** Runs the main looper (and its clock, for the Sub2API debounce) until [done] holds. */
    private fun CredentialEditViewModel.await(done: CredentialEditViewModel.(CredentialEditUiState) -> Boolean): CredentialEditUiState {
        // Each of up to 400 rounds advances the main looper's clock by 50 ms (up to 20 s of
        // simulated time) before checking, then sleeps 5 ms of real time.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            uiState.value.takeIf { done(it) }?.let { return it }
            Thread.sleep(5)
        }
        error("timed out in ${uiState.value}")
    }

    /** Runs [action] and returns the message it shows. */
    private fun CredentialEditViewModel.messageOf(action: CredentialEditViewModel.() -> Unit): String {
        // Clears any earlier message first, so a leftover one can't be mistaken for the result of
        // this action.
        consumeMessage()
        action()
        return await { it.message != null }.message!!.asString(context)
    }

    @Test
    fun apiKeyTestedAndRolledBackOnFailure() = runBlocking {
        // The stub reports the two amounts 10.0 and 2.5 for "sk-good", which the success message
        // shows together as 12.50 CNY.
        Stubs.deepSeek.balances["sk-good"] = 10.0 to 2.5
        val vm = editor(ServiceType.DEEPSEEK)
        assertEquals("请输入 API Key", vm.messageOf { testAndSave() })

        // The surrounding spaces are expected to be trimmed; the stored key checked later is plain
        // "sk-good".
        vm.updateApiKey(" sk-good ")
        assertEquals("连接成功，余额 12.50 CNY", vm.messageOf { testAndSave() })

        // A key the stub rejects: the error is shown and the working key restored.
        vm.updateApiKey("sk-bad")
        assertEquals("测试失败：凭证无效，请重新配置。已恢复原凭证", vm.messageOf { testAndSave() })
        // After the failed test, the stored credential is still the key that worked.
        assertEquals("sk-good", (credentials.get(ServiceType.DEEPSEEK) as Credential.ApiKeyCredential).key)
    }

    @Test
    fun sessionTypesSavedAndTested() = runBlocking {
        // For "cc-1" the stub reports 2.0 and 10.0, which the success message shows as $8.00, the
        // difference between them.
        Stubs.commandCodeGo.credits["cc-1"] = 2.0 to 10.0
        val ccgo = editor(ServiceType.COMMANDCODE_GO)
        ccgo.updateApiKey("cc-1")
        // Cookies split on "; " and then at the first "=", so "b=x=y" keeps "x=y" as its value.
        ccgo.updateCookieInput("a=1; b=x=y")
        assertEquals("连接成功，余额 $8.00", ccgo.messageOf { testAndSave() })
        val saved = credentials.get(ServiceType.COMMANDCODE_GO) as Credential.SessionCredential
        assertEquals("cc-1", saved.token)
        assertEquals(listOf("a" to "1", "b" to "x=y"), saved.cookies.map { it.name to it.value })

        Stubs.openCodeGo.sessions["oc-auth"] = "ws-1"
        // The 5h window reports 3.0 and 12.0, shown as a balance of 9.00 USD.
        Stubs.openCodeGo.windows["ws-1"] = mapOf("5h" to OpenCodeGoStub.Window(3.0, 12.0))
        val ocgo = editor(ServiceType.OPENCODE_GO)
        ocgo.updateAuthCookie("oc-auth")
        // An auth cookie alone is not enough; the workspace id is also required.
        assertEquals("请填写 auth Cookie 与工作区 ID", ocgo.messageOf { testAndSave() })
        ocgo.updateWorkspaceId("ws-1")
        assertEquals("连接成功，余额 9.00 USD", ocgo.messageOf { testAndSave() })

        // Ollama with no earlier credential: nothing to roll back to, so the new one stays.
        val ollama = editor(ServiceType.OLLAMA)
        ollama.updateOllamaCookie("bad-session")
        ollama.updateTriggerApiKey("ok-key")
        // The failure comes from the rejected session cookie, and the saved credential keeps the
        // new trigger key.
        assertEquals("测试失败：登录已过期，请重新登录。此前没有凭证，新凭证已保留", ollama.messageOf { testAndSave() })
        assertEquals("ok-key", (credentials.get(ServiceType.OLLAMA) as Credential.SessionCredential).apiKey)
    }

    @Test
    fun codexAuthJsonImport() = runBlocking {
        val vm = editor(ServiceType.CODEX)
        assertEquals("请粘贴 auth.json 内容", vm.messageOf { saveCodexAuthJson() })
        // The tokens sit in a nested "tokens" object, as in auth.json.
        vm.updateCodexAuthJson("""{"tokens":{"access_token":"at","refresh_token":"rt","account_id":"acc"}}""")
        assertEquals("Codex 凭证已保存", vm.messageOf { saveCodexAuthJson() })
        val saved = credentials.get(ServiceType.CODEX) as Credential.CodexCredential
        assertEquals(listOf("at", "rt", "acc"), listOf(saved.accessToken, saved.refreshToken, saved.accountId))
        // Loading it again shows the tokens as a flat auth.json.
        assertTrue(editor(ServiceType.CODEX).uiState.value.codexAuthJson.contains("\"access_token\": \"at\""))
    }

    @Test
    fun traeAndWorkBuddyAccountsSavedAndDeleted() = runBlocking {
        val trae = editor(ServiceType.TRAE)
        trae.updateTraeJwt("jwt-1")
        // The region is entered in lowercase and read back as "INTL".
        trae.updateTraeRegion("intl")
        assertEquals("凭证已保存", trae.messageOf { saveTraeCredential() })
        // `accountId` is set only once the save finishes, so the test waits for it.
        val id = trae.await { it.accountId != null }.accountId!!
        assertEquals("INTL", (credentials.get(ServiceType.TRAE, id) as Credential.TraeCredential).region)

        val wb = editor(ServiceType.WORKBUDDY)
        wb.updateWorkBuddyAccess("acc")
        // With only the access token filled in, the save is refused with a prompt for both tokens.
        assertEquals("请填写 Access Token 与 Refresh Token", wb.messageOf { saveWorkBuddyCredential() })
        wb.updateWorkBuddyRefresh("ref")
        assertEquals("凭证已保存", wb.messageOf { saveWorkBuddyCredential() })
        val wbId = wb.await { it.accountId != null }.accountId!!

        // Reopened for that account, then deleted: only that account goes.
        val again = editor(ServiceType.WORKBUDDY, wbId)
        // Loading by account id fills the fields from the stored credential and sets
        // `hasExisting`.
        assertEquals("acc", again.await { it.hasExisting }.workBuddyAccess)
        assertEquals("凭证已删除", again.messageOf { deleteCredential() })
        assertNull(credentials.get(ServiceType.WORKBUDDY, wbId))
        // The Trae account saved earlier in this test is left untouched.
        assertEquals(1, credentials.accountsFor(ServiceType.TRAE).size)
    }

    @Test
    fun sub2SiteNamePanelLoginAndSave() = runBlocking {
        // Reset here because other tests in this process may have added Sub2API users.
        Stubs.sub2Api.reset()
        Stubs.sub2Api.users += Sub2ApiStub.User("me@x", "pw")
        val vm = editor(ServiceType.SUB2API)
        vm.updateSub2BaseUrl(Stubs.server.baseUrl)
        // Setting the base URL triggers a site-name lookup, which `await` lets through by
        // advancing the looper clock.
        assertEquals(Stubs.sub2Api.siteName, vm.await { it.sub2SiteName != null }.sub2SiteName)

        vm.updateSub2Email("me@x")
        vm.updateSub2Password("wrong")
        assertEquals("登录失败：请检查邮箱/密码；若开启了二次验证请改用网页登录", vm.messageOf { loginSub2Panel() })
        vm.updateSub2Password("pw")
        assertEquals("面板登录成功，保存后生效", vm.messageOf { loginSub2Panel() })
        // The panel token stays in the UI state after login and is written to the credential only
        // on save.
        val token = vm.uiState.value.sub2PanelToken!!
        assertEquals("凭证已保存", vm.messageOf { saveSub2ApiCredential() })
        val saved = credentials.get(ServiceType.SUB2API, vm.accountId) as Credential.Sub2ApiCredential
        assertEquals(listOf(Stubs.server.baseUrl, token), listOf(saved.baseUrl, saved.authToken))
    }

    @Test
    fun screenShowsEmptyFieldError() {
        // Built directly, without `editor`, so the screen itself drives loading for a new
        // WorkBuddy account.
        val vm = CredentialEditViewModel(credentials, refreshBalance, sub2Api)
        compose.setContent {
            CredentialEditScreen(ServiceType.WORKBUDDY, null, {}, { _, _ -> }, {}, {}, viewModel = vm)
        }
        // Saving with both token fields empty shows the same prompt that the view model test
        // expects.
        compose.onNodeWithText("保存凭证").performClick()
        compose.onNodeWithText("请填写 Access Token 与 Refresh Token").assertExists()
    }
}
