/*
 * Tests usage syncing and the usage screens. UsageViewModel pulls OpenCode Go or CommandCode Go
 * records from the stubs into the Room-backed UsageCache, and the card, overview, data list and
 * chart read them back. setUp clears the database and both credentials, sets the chart range to 7
 * days, and gives workspace ws1 three records, r1 to r3, a few seconds old. Tests sync through a
 * view model, wait on its state with await (which idles the main looper), then check counts,
 * totals and shown text. Costs are integers that the screens show as dollars after dividing by
 * 1e8.
 */
package com.rainy.token.ui.dashboard

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rainy.token.Stubs
import com.rainy.token.data.local.ChartSettingsStore
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.local.UsageDatabase
import com.rainy.token.data.local.UsageRecordEntity
import com.rainy.token.data.repository.CommandCodeGoRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.UsageRecord
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class UsageTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var cache: UsageCache
    @Inject lateinit var database: UsageDatabase
    @Inject lateinit var chartSettings: ChartSettingsStore
    @Inject lateinit var openCodeGo: OpenCodeGoRepository
    @Inject lateinit var commandCodeGo: CommandCodeGoRepository

    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds, for placing records on earlier days.
     */
    private val day = 86_400_000L

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        // Room forbids clearAllTables on the main thread, so it runs on a joined worker thread.
        thread { database.clearAllTables() }.join()
        credentials.remove(ServiceType.OPENCODE_GO)
        credentials.remove(ServiceType.COMMANDCODE_GO)
        // Fixes the range, so the chart test starts at a week whatever earlier tests chose.
        chartSettings.setRangeDays(7)
        Stubs.openCodeGo.sessions["c1"] = "ws1"
        Stubs.openCodeGo.records["ws1"] = listOf(
            UsageRecord("r1", now - 3_000, "glm-4.7", inputTokens = 800, outputTokens = 100, cacheReadTokens = 1_500, cost = 2_000_000),
            UsageRecord("r2", now - 2_000, "glm-4.7", inputTokens = 200, outputTokens = 50, cost = 1_000_000),
            UsageRecord("r3", now - 1_000, "kimi-k2", inputTokens = 1_000, outputTokens = 400, cost = 3_000_000),
        )
        credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "c1", workspaceId = "ws1"))
        // Ends the block with Unit, so setUp returns Unit rather than save's result, as JUnit
        // needs a void method.
        Unit
    }

    private fun usageVm() = UsageViewModel(cache, credentials, openCodeGo, commandCodeGo)

    /** Runs the main looper until [done] holds; the view models resume on it after Room/DataStore work. */
    private fun <T> StateFlow<T>.await(done: (T) -> Boolean): T {
        // Up to 500 rounds of 10 ms, about 5 seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(value)) return value
            Thread.sleep(10)
        }
        error("timed out at $value")
    }

    /**
     * Starts a sync and returns the first state whose syncing flag is false.
     */
    private fun syncAndWait(vm: UsageViewModel) = vm.sync().let { vm.uiState.await { !it.syncing } }

    @Test
    fun cardSyncShowsNewRecords() {
        val vm = usageVm()
        rule.setContent { UsageStatsCard(onOpenDetail = {}, viewModel = vm) }
        rule.onNodeWithContentDescription("同步用量").performClick()
        // All three stub records are new on the first sync.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("新增 3 条记录").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("3 条记录").assertExists()
        // Input includes cache reads: 2_000 + 1_500; cost 6_000_000 / 1e8.
        rule.onNodeWithText("3.5K").assertExists()
        // Cost 2_000_000 + 1_000_000 + 3_000_000 = 6_000_000, divided by 1e8 gives $0.06, shown to
        // four decimals.
        rule.onNodeWithText("$0.0600").assertExists()
    }

    @Test
    fun syncDeduplicatesById() {
        val vm = usageVm()
        // lastSyncResult counts records newly stored by the latest sync.
        assertEquals(3, syncAndWait(vm).lastSyncResult)
        // The stub answers from the newest stored record on, so r3 comes back and is ignored.
        val again = syncAndWait(vm)
        assertEquals(0 to 3, again.lastSyncResult to again.recordCount)
        // Adds r4 after r3, so the next sync stores only r4.
        Stubs.openCodeGo.records["ws1"] = Stubs.openCodeGo.records.getValue("ws1") + UsageRecord("r4", now, "kimi-k2", cost = 1)
        val third = syncAndWait(vm)
        assertEquals(1 to 4, third.lastSyncResult to third.recordCount)
    }

    @Test
    fun syncErrors() = runBlocking {
        Stubs.openCodeGo.sessions.remove("c1")
        // With the stub's session removed, the sync error is the session-expired string resource.
        assertEquals(UiText.Resource(com.rainy.token.R.string.error_credential_session_expired), syncAndWait(usageVm()).lastSyncError)
        credentials.remove(ServiceType.OPENCODE_GO)
        val state = syncAndWait(usageVm())
        // With no credential at all, the error is the not-configured resource and the count stays
        // 0 from the cleared database.
        assertEquals(UiText.Resource(com.rainy.token.R.string.error_credential_not_configured) to 0, state.lastSyncError to state.recordCount)
    }

    @Test
    fun overviewTotalsAndModelRows() {
        syncAndWait(usageVm())
        // A fresh view model reads what the first one synced into the cache.
        rule.setContent { UsageOverviewScreen(onBack = {}, viewModel = usageVm()) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("kimi-k2").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("$0.0600").assertExists()
        // Models by cost: kimi-k2 $0.03 (1 call), glm-4.7 $0.03 in two calls.
        rule.onNodeWithText("1 次调用 · 1.0K / 400").assertExists()
        // glm-4.7 input is 800 + 200 + 1_500 cache reads = 2.5K, and its output is 100 + 50 = 150.
        rule.onNodeWithText("2 次调用 · 2.5K / 150").assertExists()
        // Cache reads come only from r1's 1_500.
        rule.onNodeWithText("缓存读取 1.5K · 缓存写入 0").assertExists()
    }

    @Test
    fun dataListsRecordsNewestFirst() {
        syncAndWait(usageVm())
        val vm = UsageDataViewModel(cache, credentials)
        rule.setContent { UsageDataScreen(onBack = {}, viewModel = vm) }
        vm.uiState.await { it.records.size == 3 }
        // Newest first by timeCreated: r3 is 1 s old, r1 3 s old.
        assertEquals(listOf("r3", "r2", "r1"), vm.uiState.value.records.map { it.id })
        // $0.0300 is r3's 3_000_000 / 1e8, and 800/1.5K is r1's input over its cache reads.
        rule.onNodeWithText("$0.0300").assertExists()
        rule.onNodeWithText("800/1.5K").assertExists()
    }

    @Test
    fun chartByDayFollowsRange() {
        runBlocking {
            // Records go into the cache directly, skipping sync. The record named old is 40 days
            // back, outside the 7-day range.
            cache.insertRecords(
                listOf(
                    UsageRecordEntity("a", "ws1", timeCreated = now, inputTokens = 10, outputTokens = 5, cost = 7),
                    UsageRecordEntity("b", "ws1", timeCreated = now, inputTokens = 1, cacheReadTokens = 4, cost = 3),
                    UsageRecordEntity("c", "ws1", timeCreated = now - day, outputTokens = 2),
                    UsageRecordEntity("old", "ws1", timeCreated = now - 40 * day, outputTokens = 9),
                ),
            )
        }
        // The cache is handed over as a provider lambda, and chartSettings supplies the 7-day
        // range set in setUp.
        val chart = UsageChartViewModel({ cache }, credentials, chartSettings)
        rule.setContent { UsageDetailScreen({}, {}, {}, chart, usageVm()) }
        val week = chart.uiState.await { !it.loading && it.days.isNotEmpty() }.days
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Only days with records appear, oldest first. Yesterday has c's 2 tokens, and today has
        // a's 10 + 5 plus b's 1 + 4 cache reads = 20.
        assertEquals(listOf(2L, 20L), week.map { it.totalTokens })
        // Today's bucket starts at local midnight, holds a and b, and costs 7 + 3 = 10.
        assertEquals(Triple(today, 2, 10L), week.last().let { Triple(it.dayStart, it.requests, it.totalCost) })
        rule.onNodeWithText(LocalDate.now().toString()).assertExists()

        // Choosing all lifts the range, so the 40-day-old record adds a third day, and the range
        // is stored as 0.
        rule.onNodeWithText("全部").performClick()
        chart.uiState.await { it.days.size == 3 }
        assertEquals(0, runBlocking { chartSettings.rangeDays() })
    }

    @Test
    fun commandCodeSyncsIntoItsOwnWorkspace() = runBlocking {
        credentials.save(Credential.SessionCredential(ServiceType.COMMANDCODE_GO, token = "t1"))
        Stubs.commandCodeGo.records["t1"] = listOf(UsageRecord("x1", now, "claude", inputTokens = 5, outputTokens = 6, cost = 50_000_000))
        val vm = usageVm()
        // Points the view model at the CommandCode Go workspace before syncing.
        vm.setWorkspace(COMMANDCODE_WORKSPACE)
        val state = syncAndWait(vm)
        assertEquals(listOf(1, 1), listOf(state.lastSyncResult, state.recordCount))
        assertEquals(50_000_000L to "claude", state.overview!!.totalCost to state.models.single().model)
        // The CommandCode record is stored apart from ws1, which stays empty because nothing
        // synced it in this test.
        assertEquals(0, cache.recordCount("ws1"))
    }
}
