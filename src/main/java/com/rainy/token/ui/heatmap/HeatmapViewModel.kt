/*
 * Builds the heatmap state: load reads the chart range, fetches the default workspace's daily
 * totals and raw records from the cache, and derives calendar cells, weekly totals, streaks and
 * the busiest hours. All the work runs in one coroutine and is published as a single new
 * HeatmapUiState, and each call cancels the one before it.
 */
package com.rainy.token.ui.heatmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.data.local.ChartSettingsStore
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.ui.dashboard.defaultUsageWorkspace
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Provider
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 热力图：[days] 从范围起点所在周的周一到今天，按 7 天一列排；[weeks] 为每列的合计。
 * [days] 为空表示没有用量数据。level 0 为无用量，1..4 按占最大值的比例。
 */
data class HeatmapUiState(
    val rangeDays: Int = ChartSettingsStore.DEFAULT_RANGE_DAYS,
    val days: List<HeatmapDayData> = emptyList(),
    val weeks: List<HeatmapWeekData> = emptyList(),
    val totalTokens: Long = 0,
    val peakDay: HeatmapDayData? = null,
    val currentStreak: Int = 0,
    val maxStreak: Int = 0,
    val insights: HeatmapInsights = HeatmapInsights(),
    val loading: Boolean = false,
)

@HiltViewModel
class HeatmapViewModel @Inject constructor(
    private val cache: Provider<UsageCache>,
    private val credentialRepository: CredentialRepository,
    private val chartSettingsStore: ChartSettingsStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HeatmapUiState())
    val uiState: StateFlow<HeatmapUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    /** 读取默认（OpenCode Go）workspace 在图表范围内的用量；范围 0 为全部记录。 */
    fun load() {
        // An older load still suspended in a cache call is cancelled, so it normally cannot
        // overwrite the newer result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            val range = chartSettingsStore.rangeDays()
            // Read from the Monday of the range's first week, so every cell of the first column is real data.
            val since = if (range > 0) monday(today.minusDays(range - 1L)) else null
            // Example: range 7 on a Wednesday starts at today−6, a Thursday, which is moved back
            // to the Monday at today−9. That gives ten cells in columns of 7 and 3. Range 0 gives
            // sinceMs 0, which reads all records.
            val sinceMs = since?.atStartOfDay(zone)?.toInstant()?.toEpochMilli() ?: 0
            val ws = credentialRepository.defaultUsageWorkspace()
            val daily = ws?.let { cache.get().dailyUsage(it, sinceMs) }.orEmpty()
            // Resetting to an empty state also clears loading; an empty days list is the no-data
            // signal.
            if (ws == null || daily.isEmpty()) {
                _uiState.value = HeatmapUiState(rangeDays = range)
                return@launch
            }
            // If two rows fall on the same local date, the later row wins.
            val byDate = daily.associateBy { Instant.ofEpochMilli(it.dayStart).atZone(zone).toLocalDate() }
            val start = since ?: monday(byDate.keys.first())
            val max = daily.maxOf { it.totalTokens }
            // Missing dates become 0-token cells, so each chunk of 7 below is one Monday-first
            // week and only the last chunk may be shorter.
            val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(today) }.map { date ->
                val tokens = byDate[date]?.totalTokens ?: 0
                HeatmapDayData(date.atStartOfDay(zone).toInstant().toEpochMilli(), tokens, level(tokens, max))
            }.toList()
            // Weeks are scaled to the largest week total, not to the largest day.
            val weekTotals = days.chunked(7).map { it.first().dayTs to it.sumOf { d -> d.tokens } }
            val weekMax = weekTotals.maxOf { it.second }
            // Streaks: the longest run of used days, and the run that ends today.
            var run = 0
            var maxRun = 0
            // After the loop, run is the streak ending today; it is 0 if today had no usage.
            days.forEach { run = if (it.tokens > 0) run + 1 else 0; maxRun = maxOf(maxRun, run) }
            val records = cache.get().records(ws, sinceMs)
            // The sort is stable, so among equal counts the hour seen first in records ranks
            // higher.
            val topHours = records.groupingBy { Instant.ofEpochMilli(it.timeCreated).atZone(zone).hour }.eachCount()
                .entries.sortedByDescending { it.value }.take(3).map { it.key }
            // loading is left at its default false, which ends the flag set at the start.
            _uiState.value = HeatmapUiState(
                rangeDays = range,
                days = days,
                weeks = weekTotals.map { (ts, tokens) -> HeatmapWeekData(ts, tokens, level(tokens, weekMax)) },
                totalTokens = days.sumOf { it.tokens },
                peakDay = days.maxBy { it.tokens },
                currentStreak = run,
                maxStreak = maxRun,
                insights = HeatmapInsights(records.size, topHours),
            )
        }
    }

    private fun monday(date: LocalDate): LocalDate = date.minusDays(date.dayOfWeek.value - 1L)

    /** 0 为无用量；否则按 [tokens] / [max] 取 1..4，例如 max 的一半为 2。 */
    private fun level(tokens: Long, max: Long): Int =
        if (tokens <= 0) 0 else ceil(tokens * 4.0 / max).toInt().coerceIn(1, 4)
}
