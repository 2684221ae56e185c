/*
 * Seeds the OpenCode Go stub with usage records, syncs them through UsageViewModel into the shared
 * usage cache, then builds a HeatmapViewModel over that same cache and checks day levels, insights
 * and the long-press cell detail that HeatmapScreen shows. Each test starts from an emptied
 * database, no OpenCode Go credential and a 7-day range. The `await` helper pumps the Robolectric
 * main looper between polls, because the view models publish their state through work posted to
 * that looper.
 */
package com.rainy.token.ui.heatmap

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.rainy.token.Stubs
import com.rainy.token.data.local.ChartSettingsStore
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.local.UsageDatabase
import com.rainy.token.data.repository.CommandCodeGoRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.stubs.UsageRecord
import com.rainy.token.ui.dashboard.UsageViewModel
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.Instant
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
class HeatmapTest {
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

    /**
     * Captured once per test instance, so the seeded records and the date assertions refer to the
     * same day.
     */
    private val today = LocalDate.now()

    /**
     * Local noon in the system zone, so converting back with that zone in the assertions yields
     * the same date; it also puts each record in the 12:00–13:00 hour that the detail text
     * expects.
     */
    private fun noon(date: LocalDate) = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        // Room refuses clearAllTables on the main thread, and under Robolectric the test body runs
        // there, so it runs on a worker thread and is joined before continuing.
        thread { database.clearAllTables() }.join()
        credentials.remove(ServiceType.OPENCODE_GO)
        chartSettings.setRangeDays(7)
    }

    /**
     * Up to 500 rounds of idling the main looper and checking `value`, with a 10 ms sleep between
     * rounds; it returns the first value that passes `done`, otherwise it fails with the last
     * value seen.
     */
    private fun <T> StateFlow<T>.await(done: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(value)) return value
            Thread.sleep(10)
        }
        error("timed out at $value")
    }

    /**
     * The cache is handed over as a lambda over the injected instance, so the heatmap reads
     * exactly what the sync below wrote.
     */
    private fun heatmapVm() = HeatmapViewModel({ cache }, credentials, chartSettings)

    @Test
    fun syncedRecordsGiveLevelsAndInspectedCell() {
        // The stub maps the auth cookie "hc" to workspace "hws" and serves records by workspace:
        // 120 tokens two days ago and 3_500 + 1_000 = 4_500 today across two models.
        Stubs.openCodeGo.sessions["hc"] = "hws"
        Stubs.openCodeGo.records["hws"] = listOf(
            UsageRecord("h0", noon(today.minusDays(2)), "glm-4.7", inputTokens = 100, outputTokens = 20),
            UsageRecord("h1", noon(today), "glm-4.7", inputTokens = 3_000, outputTokens = 500),
            UsageRecord("h2", noon(today), "kimi-k2", inputTokens = 1_000),
        )
        runBlocking { credentials.save(Credential.SessionCredential(ServiceType.OPENCODE_GO, authCookie = "hc", workspaceId = "hws")) }
        val usage = UsageViewModel(cache, credentials, openCodeGo, commandCodeGo)
        usage.sync()
        // Waits until all three records are stored and syncing has stopped, so the heatmap is
        // built from complete data.
        usage.uiState.await { it.recordCount == 3 && !it.syncing }

        val vm = heatmapVm()
        rule.setContent { HeatmapScreen(onBack = {}, viewModel = vm) }
        val state = vm.uiState.await { it.days.isNotEmpty() }
        val byDate = state.days.associate { Instant.ofEpochMilli(it.dayTs).atZone(ZoneId.systemDefault()).toLocalDate() to it.level }
        // 4_500 is the busiest day; 120 / 4_500 is the lowest level above none.
        assertEquals(listOf(4, 0, 1), listOf(byDate[today], byDate[today.minusDays(1)], byDate[today.minusDays(2)]))
        assertEquals(3, state.insights.totalRequests)

        // Days split into columns of 7, and the row is the weekday index with Monday at 0; on a
        // Wednesday, for example, the row is 2, and today is taken to sit in the last column.
        val cols = state.days.chunked(7).size
        val row = today.dayOfWeek.value - 1
        rule.onNodeWithContentDescription("用量热力图", substring = true).performTouchInput {
            // Uses the same step on both axes, so cells are treated as square: with 2 columns and
            // a width of 400 px, step is 200 and the press lands at x = 300, y = (row + 0.5) ×
            // 200.
            val step = width.toFloat() / cols
            longClick(Offset((cols - 0.5f) * step, (row + 0.5f) * step))
        }
        // Today's 4_500 tokens are shown compactly as 4.5K, and both of today's records fall in
        // the noon hour.
        rule.onNodeWithText("$today 使用 4.5K tokens").assertExists()
        rule.onNodeWithText("3 次请求").assertExists()
        rule.onNodeWithText("12:00–13:00").assertExists()
    }

    @Test
    fun noDataShowsEmptyText() {
        // Nothing is synced, and setUp emptied the database, so once loading ends the screen falls
        // back to its empty-state text.
        val vm = heatmapVm()
        rule.setContent { HeatmapScreen(onBack = {}, viewModel = vm) }
        vm.uiState.await { !it.loading }
        rule.onNodeWithText("暂无用量记录，同步后即可查看热力图").assertExists()
    }
}
