/*
 * Drives the settings screen under Robolectric with Hilt-injected repositories and proxy parts,
 * backed by Trae and WorkBuddy stubs that setUp seeds with one account each. Each test builds a
 * SettingsViewModel through newVm and renders it with show. Navigation callbacks are recorded as
 * strings in routes, so their order can be compared. The helpers scroll the lazy list to a text,
 * click nodes through their semantics action, and wait up to 20 s for a text to appear. The tests
 * cover routing, the local proxy switch checked with real HTTP calls, per-upstream model picks,
 * and streaming probes.
 */
package com.rainy.token.ui.settings

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.rainy.token.Stubs
import com.rainy.token.data.proxy.LocalProxyServer
import com.rainy.token.data.proxy.ProviderRegion
import com.rainy.token.data.proxy.TraeChatProxy
import com.rainy.token.data.proxy.TraeModelProvider
import com.rainy.token.data.proxy.WorkBuddyChatProxy
import com.rainy.token.data.proxy.WorkBuddyModelProvider
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.UpdateRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.WorkBuddyStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs on a 411 by 2400 dp screen, so a tall stretch of the settings list is laid out before any
 * scrolling.
 */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, qualifiers = "w411dp-h2400dp")
class SettingsScreenTest {
    /**
     * Order 0 makes the Hilt rule wrap the compose rule, so injection is ready before content is
     * set.
     */
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var proxy: LocalProxyServer
    @Inject lateinit var traeChat: TraeChatProxy
    @Inject lateinit var workBuddyChat: WorkBuddyChatProxy
    @Inject lateinit var traeModels: TraeModelProvider
    @Inject lateinit var workBuddyModels: WorkBuddyModelProvider
    @Inject lateinit var updates: UpdateRepository

    /**
     * Navigation events in the order they fire, as "back", "edit:<arg>", "accounts:<arg>", "tips"
     * or "debug_log".
     */
    private val routes = mutableListOf<String>()

    @Before
    fun setUp(): Unit = runBlocking {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
        Stubs.trae.reset()
        Stubs.workBuddy.reset()
        Stubs.trae.accounts += TraeStub.Account("jwt-1")
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1")
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-1"))
        credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1"))
        // Ends the runBlocking block with Unit, so setUp returns Unit whatever the last save
        // returns.
        Unit
    }

    @After
    fun tearDown() = proxy.stop()

    /**
     * A fresh view model over the same injected instances, used to see what a reopened screen
     * would read.
     */
    private fun newVm() = SettingsViewModel(credentials, proxy, traeChat, workBuddyChat, traeModels, workBuddyModels)

    /**
     * Sets the content once and returns the view model so a test can watch its flows; every call
     * builds a new UpdateViewModel.
     */
    private fun show(vm: SettingsViewModel = newVm()) = vm.also {
        rule.setContent {
            SettingsScreen(
                onNavigateBack = { routes += "back" },
                onNavigateToEdit = { routes += "edit:$it" },
                onNavigateToScopedSettings = { routes += "accounts:$it" },
                onNavigateToTips = { routes += "tips" },
                onNavigateToDebugLog = { routes += "debug_log" },
                viewModel = it,
                updateViewModel = UpdateViewModel(updates, ApplicationProvider.getApplicationContext<Application>()),
            )
        }
    }

    /**
     * The lazy list composes only the rows near the viewport, so this scrolls the one scrollable
     * node until a row containing the text exists; it fails if more than one node has a
     * scroll-to-index action.
     */
    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    // Clicks by the node's action, so a button below the small test window still gets it.
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text, substring = true)[index].performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches substrings and allows 20 s, because lines fill in only after the stubbed calls
     * return.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun statusLinesRouteToEditorAccountsTipsAndLog() {
        show()
        waitFor("DeepSeek")
        click("DeepSeek")
        // The account count line is scrolled into view first; the route accounts:TRAE shows that
        // the first 账户管理 match belongs to Trae.
        scrollTo("共 1 个账户")
        click("账户管理")
        scrollTo("查看全部使用提示")
        click("查看全部使用提示")
        scrollTo("调试日志")
        click("调试日志")
        // Four clicks give four routes in order, and the DeepSeek line passes its ServiceType name
        // to the editor.
        assertEquals(listOf("edit:DEEPSEEK", "accounts:TRAE", "tips", "debug_log"), routes)
    }

    @Test
    fun proxySwitchServesWithTheShownKey() {
        val vm = show()
        scrollTo("本机代理")
        // onNode needs exactly one match, so the proxy switch is the only toggleable node in the
        // tree.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        // The server starts asynchronously, so requests wait until proxyRunning turns true.
        rule.waitUntil(20_000) { vm.proxyRunning.value }
        val client = OkHttpClient()
        // Returns the status code and body text, and adds a Bearer header only when a key is
        // given.
        fun get(path: String, key: String?) = client.newCall(
            Request.Builder().url("http://127.0.0.1:8787$path").apply { key?.let { header("Authorization", "Bearer $it") } }.build()
        ).execute().use { it.code to it.body!!.string() }
        // A reopened screen shows the key the running server checks.
        assertNotEquals(401, get("/v1/models", newVm().proxyApiKey.value).first)
        // Any key other than the one the server checks is refused with 401.
        assertEquals(401, get("/v1/models", "rainy-wrong").first)

        vm.setProxyEnabled(false)
        rule.waitUntil(20_000) { !vm.proxyRunning.value }
        // With the server stopped, the connection fails and execute throws an IOException instead
        // of returning a response.
        assertTrue(runCatching { get("/health", null) }.exceptionOrNull() is IOException)
    }

    @Test
    fun modelPickIsPersistedPerUpstream() {
        // Presets glm-5.2 for Trae CN; the row shows ids in upper case, as 模型：GLM-5.2, while the
        // stored id stays lower case.
        traeModels.setSelectedFor(ProviderRegion.CN, "glm-5.2")
        show()
        scrollTo("模型：")
        click("模型：GLM-5.2")
        click("GLM-5.1")
        waitFor("模型：GLM-5.1")
        assertEquals("glm-5.1", traeModels.selectedFor(ProviderRegion.CN))

        // Switches the upstream to WorkBuddy CN, whose model row holds its own selection.
        click("WorkBuddy CN")
        // Takes the last listed WorkBuddy model and clicks it by its label, or by its id when it
        // has no label.
        val wbModel = workBuddyModels.models.value.last()
        click("模型：")
        rule.onNodeWithText(wbModel.label ?: wbModel.id).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(wbModel.id, workBuddyModels.selectedFor(ProviderRegion.CN))
        // Trae CN keeps its own pick, also for a new screen.
        assertEquals("glm-5.1", newVm().proxyModel.value)
    }

    @Test
    fun streamProbesShowTheStubsStreamedText() {
        show()
        scrollTo("测试 Trae CN 流")
        click("测试 Trae CN 流")
        waitFor("Trae CN 探针摘要")
        // The stub echoes the last message, so the probe's prompt follows "echo: " in the
        // truncated text line.
        rule.onNodeWithText("文本(截断): echo: 只回复OK两个字", substring = true).assertExists()
        click("查看原始数据")
        // The raw view shows the SSE frames up to the stream's closing data: [DONE].
        rule.onNodeWithText("data: [DONE]", substring = true).assertExists()

        click("测试 WorkBuddy CN 流")
        waitFor("WorkBuddy CN 探针摘要")
        rule.onNodeWithText("文本(截断): echo: 只回复OK两个字", substring = true).assertExists()
    }
}
