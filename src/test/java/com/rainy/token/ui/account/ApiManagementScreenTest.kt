/*
 * Renders ApiManagementScreen directly, with its view model built by hand from the injected
 * CredentialRepository and RefreshBalanceUseCase. Tests check the DeepSeek row's masked key,
 * status and actions, testing a key, deleting the credential, and listing unconfigured services in
 * the add picker. setUp clears every credential and gives the stub a balance for one key.
 * showDeepSeek saves a credential, sets the content and waits for the row. The screen's second
 * callback records which service it asks to edit, and the add test reads that list back.
 */
package com.rainy.token.ui.account

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The API management screen with its view model built from the app's Hilt graph, DeepSeek against the stub. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class ApiManagementScreenTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var refreshBalance: RefreshBalanceUseCase
    /**
     * Filled by the screen's second callback; addListsUnconfiguredServices checks it.
     */
    private val edited = mutableListOf<ServiceType>()

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
        // Only this key has a stub balance, so sk-wrong-key-9999 is unknown to the stub.
        Stubs.deepSeek.balances["sk-deepseek-0001"] = 100.0 to 10.5
    }

    /** DeepSeek configured with [key], the screen shown and its row loaded. */
    private fun showDeepSeek(key: String = "sk-deepseek-0001") {
        runBlocking { credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, key)) }
        rule.setContent { ApiManagementScreen({}, { edited += it }, {}, ApiManagementViewModel(credentials, refreshBalance)) }
        waitFor("DeepSeek")
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        // Substring matching with a 20-second wait, since result messages can carry more than the
        // text waited for.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun configuredRowShows() {
        showDeepSeek()
        // The key is masked to its first four and last four characters.
        rule.onNodeWithText("sk-d••••0001").assertExists()
        rule.onNodeWithText("正常").assertExists()
        rule.onNodeWithText("充值").assertExists()
    }

    @Test
    fun testShowsBalanceMessage() {
        showDeepSeek()
        rule.onNodeWithText("测试").performClick()
        // 110.50 is 100.0 + 10.5 from the stub, to two decimals. The second message shows that the
        // test also cached that balance.
        waitFor("DeepSeek 连接正常，余额 110.50 CNY")
        waitFor("缓存余额：110.50 CNY")
    }

    @Test
    fun wrongKeyShowsFailureReason() {
        showDeepSeek("sk-wrong-key-9999")
        rule.onNodeWithText("测试").performClick()
        // The stub refuses the unknown key, and the failure reason shown is the invalid-credential
        // text.
        waitFor("DeepSeek 测试失败：凭证无效")
    }

    @Test
    fun deleteRemovesRow() {
        showDeepSeek()
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除 DeepSeek 的凭证？").assertExists()
        // Exact-text match on the dialog's confirm button; the delete icon carries the same word
        // only as a content description.
        rule.onNodeWithText("删除").performClick()
        waitFor("还没有配置任何服务")
        rule.onAllNodesWithText("DeepSeek").assertCountEquals(0)
        // The credential is gone from the repository, not only from the list.
        assertNull(runBlocking { credentials.get(ServiceType.DEEPSEEK) })
    }

    @Test
    fun addListsUnconfiguredServices() {
        showDeepSeek()
        rule.onNodeWithContentDescription("添加服务").performClick()
        // drop(1) leaves out the first ServiceType entry, which this test takes to be the
        // configured DeepSeek. Every other service must appear in the picker.
        ServiceType.entries.drop(1).forEach { rule.onNodeWithText(it.displayName).assertExists() }
        // DeepSeek is configured: only its row, not a picker entry.
        rule.onAllNodesWithText("DeepSeek").assertCountEquals(1)
        rule.onNodeWithText("Codex").performClick()
        // Picking Codex only reports it through the edit callback.
        assertEquals(listOf(ServiceType.CODEX), edited)
    }
}
