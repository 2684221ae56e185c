/*
 * Drives MainActivity's navigation through Compose UI tests under Robolectric, with the app's Hilt
 * graph and the network stubs behind it. seed clears the usage database and all credentials, then
 * saves DeepSeek and OpenCode Go credentials with matching stub data. It then taps refresh so the
 * dashboard shows them. The helpers wait for text, tap by text or content description, and go back
 * through the top bar after advancing the clock. Tests walk each compact route family and return,
 * check that a credential saved while away shows on return, and on a wide window check that pages
 * open beside the dashboard.
 */
package com.rainy.token.ui

import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.rainy.token.MainActivity
import com.rainy.token.Stubs
import com.rainy.token.data.local.UsageDatabase
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.UsageRecord
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity's host: each compact route family opens and back returns; a wide window shows two panes. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class RainyTokenNavHostTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * Ordered after the Hilt rule, which must wrap the activity launch for its injection to work.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var database: UsageDatabase

    @Before
    fun seed() {
        hilt.inject()
        // Room refuses clearAllTables on the main thread, so it runs on a worker thread that is
        // joined before seeding.
        thread { database.clearAllTables() }.join()
        runBlocking {
            ServiceType.entries.forEach { credentials.remove(it) }
            credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-nav"))
            credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "nav", workspaceId = "nws"))
        }
        Stubs.deepSeek.balances["sk-nav"] = 10.0 to 0.0
        Stubs.openCodeGo.sessions["nav"] = "nws"
        // Gives the OpenCode Go sync one recent record to fetch for workspace nws.
        Stubs.openCodeGo.records["nws"] = listOf(UsageRecord("n1", System.currentTimeMillis(), "glm-4.7", inputTokens = 100))
        // The dashboard was built before the seed; refresh rebuilds its cards.
        tapDesc("刷新余额")
        waitFor("DeepSeek")
    }

    /**
     * Polls for up to 10 seconds until some node has exactly this text; visibility is not checked.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text).onFirst().performClick()
    }
    /**
     * Takes the first match, since several nodes can share a description.
     */
    private fun tapDesc(desc: String) = rule.onAllNodesWithContentDescription(desc).onFirst().performClick()
    /**
     * Fails unless exactly one node has the text and it is on screen.
     */
    private fun seen(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    /** The top bar's back button, then the dashboard (or [to]) again. */
    private fun back(to: String = "RainyToken") {
        // PopGuard lets one pop through per 300 ms of uptime; Robolectric's clock moves only when told.
        SystemClock.sleep(400)
        tapDesc("返回")
        waitFor(to)
    }

    /** Syncs the OpenCode Go card on the dashboard (the first list) until its links show. */
    private fun syncUsage() {
        // The first scrollable list is taken as the dashboard; settingsLink takes the last one
        // instead.
        val dashboard = rule.onAllNodes(hasScrollToIndexAction()).onFirst()
        dashboard.performScrollToNode(hasText("OpenCode Go 用量"))
        tapDesc("同步用量")
        // The detail links appear only once the sync has finished.
        waitFor("查看详情")
        dashboard.performScrollToNode(hasText("查看详情"))
    }

    private fun settingsLink(text: String) {
        // The settings page is taken as the last scrollable list, which holds for both layouts
        // these tests use.
        rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))
        tap(text)
    }

    @Test
    fun compactRouteFamiliesRoundTrip() {
        tapDesc("设置")
        settingsLink("使用提示")
        seen("1. 下拉刷新余额")
        // back takes the title expected after popping, here the settings page.
        back("设置")
        settingsLink("调试日志")
        seen("清空")
        back("设置")
        back()

        tapDesc("API 管理")
        tap("充值")
        // The recharge page is titled 充值; API management has left the screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("API 管理").fetchSemanticsNodes().isEmpty() }
        seen("充值")
        back("API 管理")
        back()

        // The DeepSeek card opens its detail page, recognised by its 重新登录 button. The credential
        // form and web login both open from it, and each back returns there.
        tap("DeepSeek")
        waitFor("重新登录")
        tap("配置凭证")
        waitFor("测试并保存")
        back("重新登录")
        tap("重新登录")
        waitFor("网页登录 · DeepSeek")
        back("重新登录")
        back()

        // The usage detail and heatmap links need a synced card, so they are reached only after
        // syncUsage.
        syncUsage()
        tap("查看详情")
        seen("用量详情")
        back()
        tap("热力图")
        seen("用量热力图")
        back()
    }

    /** Compact: the dashboard shows a service saved while another page was open, without a refresh. */
    @Test
    fun dashboardShowsAServiceSavedElsewhereWithoutRefresh() {
        tapDesc("设置")
        waitFor("设置")
        // Saved from outside the UI while settings is open; returning must show Ollama with no
        // refresh tap.
        runBlocking { credentials.save(Credential.SessionCredential(ServiceType.OLLAMA, ollamaCookie = "wos-nav")) }
        back()
        // Waits for the settings page to leave first, so the Ollama check is made on the
        // dashboard.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("设置").fetchSemanticsNodes().isEmpty() }
        waitFor("Ollama")
    }

    /**
     * The 1280 by 800 dp qualifier gives the wide two-pane layout.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun widePanesOpenBesideTheDashboard() {
        // The second pane shows its placeholder before anything is picked.
        seen("未选择内容")
        tapDesc("设置")
        settingsLink("使用提示")
        seen("1. 下拉刷新余额")
        // The dashboard title stays visible while tips are open in the other pane.
        seen("RainyToken")
        back("设置")
        // Popping settings brings the second pane back to its placeholder.
        back("未选择内容")

        tap("DeepSeek")
        waitFor("重新登录")
        seen("RainyToken")
        syncUsage()
        tap("查看详情")
        seen("用量详情")
        back("未选择内容")
    }
}
