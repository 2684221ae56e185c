/*
 * Renders the sub2api usage card for one service from the usage detail in its ServiceBalance, and
 * falls back to the generic extras card when that detail is missing or empty. Sub2ApiUsageCard
 * keeps the chosen time window, selected model and detail tab as composition state and slices the
 * daily usage for that window. Through keyed LaunchedEffects it asks the caller, via optional
 * callbacks, to load the hourly trend, per-window model stats and per-key stats. Those results
 * come back in through the hourlyTrend, windowStatsState and keyStatsState parameters. The private
 * helpers below only draw: summary cells, a cost bar chart, per-day, per-model and per-key rows,
 * and shared number, cost and date formatters.
 */
package com.rainy.token.ui.servicedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.rainy.token.R
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.Sub2DailyUsage
import com.rainy.token.domain.model.Sub2ModelStat
import com.rainy.token.ui.theme.inkMuted
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * sub2api 用量卡：时间窗口 chip、汇总三格（请求 / tokens / 费用）、按天费用柱与逐日明细，
 * 以及「按模型 / 按密钥」明细页签。无用量明细时退回 [GenericExtrasCard]。
 */
@Composable
fun Sub2ApiUsageCard(
    state: State,
    windowStatsState: PanelWindowStatsState = PanelWindowStatsState.Idle,
    onLoadWindowModelStats: ((start: LocalDate, end: LocalDate) -> Unit)? = null,
    hourlyTrend: List<Sub2DailyUsage> = emptyList(),
    onLoadHourlyTrend: ((date: LocalDate) -> Unit)? = null,
    keyStatsState: PanelKeyStatsState = PanelKeyStatsState.Idle,
    onLoadKeyStats: ((start: LocalDate, end: LocalDate) -> Unit)? = null,
) {
    // Fresh and Stale states give their data and Error gives its cached copy, so an error state
    // still shows the last known usage. Any other state, or a null cached value, makes the card
    // draw nothing at all.
    val data: ServiceBalance = when (state) {
        is State.Fresh -> state.data
        is State.Stale -> state.data
        is State.Error -> state.cached
        else -> null
    } ?: return
    // Everything below reads this one detail object, so a new ServiceBalance with a different
    // detail also resets the model selection keyed on it further down.
    val detail = data.sub2UsageDetail
    // 无用量明细：只展示通用额度卡。
    if (detail == null || detail.isEmpty()) {
        // The original state is passed on rather than the resolved data, so the generic card can
        // make its own choice between fresh, stale and cached data.
        GenericExtrasCard(state)
        return
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // 标题
            Text(
                text = stringResource(R.string.sub2_usage_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.sub2_usage_subtitle),
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            // 时间窗口、所选模型（随 detail 重置）与明细页签
            var window by remember { mutableStateOf(Sub2Window.TODAY) }
            var selectedModel by remember(detail) { mutableStateOf<String?>(null) }
            var detailTab by remember { mutableStateOf(DetailTab.MODEL) }

            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Sub2Window entry, in enum order. Tapping a chip only changes
                // window; the effects keyed on window below then issue any loads the new window
                // needs.
                items(Sub2Window.entries) { w ->
                    FilterChip(
                        selected = w == window,
                        onClick = { window = w },
                        label = { Text(stringResource(w.labelRes)) },
                    )
                }
            }

            // 所选窗口内的按天数据及其日期区间
            val windowDays = remember(detail, window) { window.slice(detail.dailyUsage) }
            // Keyed on the sliced list, so the range label is only reformatted when the window or
            // the underlying daily data changes.
            val rangeText = remember(windowDays) { formatRange(windowDays) }

            // Keyed only on window, so the hourly load fires when the card first enters
            // composition on TODAY and again each time the user returns to TODAY. If the callback
            // is null nothing is requested, hourlyTrend stays as passed, and the trend keeps using
            // daily data.
            LaunchedEffect(window) {
                if (window == Sub2Window.TODAY) {
                    onLoadHourlyTrend?.invoke(LocalDate.now())
                }
            }

            // 今日且至少有两个小时桶时，趋势改用按小时数据。
            val hourlyActive = window == Sub2Window.TODAY && hourlyTrend.size >= 2
            // With zero or one hourly bucket the daily slice is used instead. hourlyTrend is
            // ignored outside TODAY even when it is still filled from an earlier load.
            val trendDays = if (hourlyActive) hourlyTrend else windowDays

            // ALL is skipped because it reads detail.modelStats directly; every other window asks
            // the caller for model stats over the start and end dates that window.range() returns.
            LaunchedEffect(window) {
                if (window != Sub2Window.ALL) {
                    val (start, end) = window.range()
                    onLoadWindowModelStats?.invoke(start, end)
                }
            }
            // Keyed on both values, so key stats reload when the KEY tab is opened and again on
            // each window change while it stays open. ALL is not excluded here: it also requests
            // its range. Going back to the MODEL tab requests nothing.
            LaunchedEffect(window, detailTab) {
                if (detailTab == DetailTab.KEY) {
                    val (start, end) = window.range()
                    onLoadKeyStats?.invoke(start, end)
                }
            }

            // rangeText is null only when the window slice is empty, so no range line appears for
            // a window without daily data. It describes windowDays even while the hourly trend is
            // shown.
            if (rangeText != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = rangeText,
                    color = inkMuted(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // 「全部」使用明细内置的模型统计，其余窗口使用按窗口拉取的结果。
            val modelStats: List<Sub2ModelStat> = if (window == Sub2Window.ALL) {
                detail.modelStats
            } else {
                (windowStatsState as? PanelWindowStatsState.Success)?.stats ?: emptyList()
            }
            // 所选模型不在当前模型列表中时清除选择。
            LaunchedEffect(window, modelStats) {
                // This runs after composition, but selectedStat below is already null in that
                // frame because firstOrNull finds no match, so the summary falls back to window
                // totals at once.
                if (selectedModel != null && modelStats.none { it.model == selectedModel }) {
                    selectedModel = null
                }
            }
            // Returns null when no model is selected or the selected name is absent from the
            // current list.
            val selectedStat = remember(detail, selectedModel, modelStats) {
                modelStats.firstOrNull { it.model == selectedModel }
            }

            // The summary line appears only for a model that is present in the current stats, not
            // merely for any non-null selection.
            if (selectedStat != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.sub2_model_sel_summary, selectedStat.model),
                    color = inkMuted(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // 三格统计：选中模型时取该模型数据，否则累加窗口内按天数据。
            if (windowDays.isNotEmpty() || selectedStat != null) {
                Spacer(Modifier.height(10.dp))
                // Each figure comes from the selected model when there is one, even if that figure
                // is zero. Otherwise it is summed over the window days: requests of 10, 20 and 5
                // give 35, shown as "35"; a sum of 1500 shows as "1.5K".
                val requests = selectedStat?.requests ?: windowDays.sumOf { it.requests }
                val tokens = selectedStat?.totalTokens ?: windowDays.sumOf { it.totalTokens }
                val cost = selectedStat?.cost ?: windowDays.sumOf { it.cost }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The weights split the row into three equal cells, with 10dp gaps between
                    // them.
                    StatCell(stringResource(R.string.sub2_stat_requests), compactNum(requests), Modifier.weight(1f))
                    StatCell(stringResource(R.string.sub2_stat_tokens), compactNum(tokens), Modifier.weight(1f))
                    StatCell(stringResource(R.string.sub2_stat_cost), formatCost(cost), Modifier.weight(1f))
                }
            }

            // 趋势：费用柱 + 首末日期 + 逐日明细（倒序）
            if (trendDays.isEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.sub2_no_daily),
                    color = inkMuted(),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Spacer(Modifier.height(14.dp))
                // The note is keyed on selectedModel rather than selectedStat, so it shows even in
                // the frame before a stale selection is cleared.
                if (selectedModel != null) {
                    // 趋势始终是账户整体数据，不随所选模型变化。
                    Text(
                        text = stringResource(R.string.sub2_trend_account_scope),
                        color = inkMuted(),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // The bars are drawn in list order, and the two labels under them take the first
                // and last entries, so they mark the left and right ends of the chart.
                DailyCostBars(trendDays)
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // For hourly buckets the date field is in HH:mm form, which shortDate returns
                    // unchanged.
                    Text(
                        text = shortDate(trendDays.first().date),
                        color = inkMuted(),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = shortDate(trendDays.last().date),
                        color = inkMuted(),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.sub2_daily_header),
                    color = inkMuted(),
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(6.dp))
                // Both branches list the same entries as the chart in reverse order, so the last
                // entry of the list comes first. The divider check skips it after the final row.
                if (hourlyActive) {
                    trendDays.reversed().forEachIndexed { i, day ->
                        DailyRow(day)
                        if (i != trendDays.lastIndex) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                        }
                    }
                } else {
                    // This branch runs only when hourlyActive is false, where trendDays is
                    // windowDays, so it lists the same entries as the chart.
                    windowDays.reversed().forEachIndexed { i, day ->
                        DailyRow(day)
                        if (i != windowDays.lastIndex) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                        }
                    }
                }
            }

            // Idle counts as loading, so a window whose stats were never requested (for example
            // when the callback is null) shows the loading text rather than the empty message.
            val windowLoading = window != Sub2Window.ALL &&
                (windowStatsState is PanelWindowStatsState.Idle || windowStatsState is PanelWindowStatsState.Loading)
            // ALL shows its built-in stats, so an error left from another window is not shown.
            val windowError = (windowStatsState as? PanelWindowStatsState.Error)?.message?.takeIf { window != Sub2Window.ALL }

            // The tab section is hidden only for ALL with no built-in model stats. Other windows
            // keep it, because their model stats are fetched separately and may exist even when
            // the detail holds none.
            if (!(detail.modelStats.isEmpty() && window == Sub2Window.ALL)) {
                // 明细页签：按模型 / 按密钥
                Spacer(Modifier.height(16.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tabs are plain clickable Text; the active one is shown in the primary color
                    // and semibold, the other muted and normal weight.
                    val tabModelColor = if (detailTab == DetailTab.MODEL)
                        MaterialTheme.colorScheme.primary else inkMuted()
                    Text(
                        text = stringResource(R.string.sub2_tab_by_model),
                        color = tabModelColor,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (detailTab == DetailTab.MODEL) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.clickable { detailTab = DetailTab.MODEL },
                    )
                    val tabKeyColor = if (detailTab == DetailTab.KEY)
                        MaterialTheme.colorScheme.primary else inkMuted()
                    Text(
                        text = stringResource(R.string.sub2_tab_by_key),
                        color = tabKeyColor,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = if (detailTab == DetailTab.KEY) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.clickable { detailTab = DetailTab.KEY },
                    )
                }
                Spacer(Modifier.height(12.dp))

                // The KEY tab reads only keyStatsState and ignores the window model-stats state
                // and the model selection.
                if (detailTab == DetailTab.KEY) {
                    KeyUsageSection(keyStatsState)
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            // The "all" chip is selected whenever no model is chosen, and tapping
                            // it clears any selection.
                            FilterChip(
                                selected = selectedModel == null,
                                onClick = { selectedModel = null },
                                label = { Text(stringResource(R.string.sub2_model_all)) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = MaterialTheme.colorScheme.primary,
                                    selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                                ),
                            )
                        }
                        // Chips follow the order of modelStats as delivered, with no sorting here.
                        items(modelStats) { s ->
                            FilterChip(
                                selected = s.model == selectedModel,
                                // 再次点击已选模型即取消选择。
                                onClick = { selectedModel = if (s.model == selectedModel) null else s.model },
                                label = { Text(s.model) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Precedence is loading, then error, then empty, then the list. For ALL both
                    // windowLoading and windowError are false or null, so it goes straight to the
                    // built-in stats.
                    if (windowLoading) {
                        Text(
                            text = stringResource(R.string.common_loading),
                            color = inkMuted(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (windowError != null) {
                        Text(
                            text = "✗ $windowError",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else if (modelStats.isEmpty()) {
                        Text(
                            text = stringResource(R.string.sub2_no_model_data),
                            color = inkMuted(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // 选中模型时只列出该模型。
                        val shownStats = modelStats.filter { selectedModel == null || it.model == selectedModel }
                        // With a selection the filter leaves at most the matching entries, and
                        // each shown row whose model equals the selection is highlighted.
                        shownStats.forEachIndexed { i, s ->
                            ModelRow(s, highlighted = selectedModel == s.model)
                            if (i != shownStats.lastIndex) {
                                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses between the model list and the key list. It is remembered without keys, so the chosen
 * tab survives window changes and detail refreshes.
 */
private enum class DetailTab { MODEL, KEY }

/** 按密钥明细：加载中 / 错误 / 无数据 / 密钥列表。 */
@Composable
private fun KeyUsageSection(state: PanelKeyStatsState) {
    // Idle shares the loading text, so a tab opened without a key-stats callback stays on loading.
    // Success rows keep the order the caller delivered.
    when (state) {
        is PanelKeyStatsState.Idle, is PanelKeyStatsState.Loading -> {
            Text(
                text = stringResource(R.string.common_loading),
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        is PanelKeyStatsState.Error -> {
            Text(
                text = "✗ ${state.message}",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        is PanelKeyStatsState.Success -> {
            if (state.stats.isEmpty()) {
                Text(
                    text = stringResource(R.string.sub2_no_key_data),
                    color = inkMuted(),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                state.stats.forEachIndexed { i, s ->
                    KeyUsageRow(s)
                    if (i != state.stats.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 2.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                        )
                    }
                }
            }
        }
    }
}

/** 单密钥行：名称、分组与用量、费用；未使用的密钥灰显。 */
@Composable
private fun KeyUsageRow(stat: PanelKeyStatsState.KeyStat) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // 密钥名；名称为空时用 id 占位。
            val title = stat.name.takeIf { !it.isNullOrBlank() } ?: "#${stat.keyId}"
            Text(
                text = title,
                color = if (stat.unused) inkMuted() else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // 副标：分组（如有）· 未使用 或 请求 / tokens。
            val meta = buildString {
                // The group prefix and its " · " separator are added only when the group name is
                // not blank. A key with group "g", 1500 requests and 2000000 tokens gets "g · "
                // followed by the model-meta string filled with "1.5K" and "2.0M".
                if (!stat.groupName.isNullOrBlank()) append(stat.groupName).append(" · ")
                if (stat.unused) {
                    append(stringResource(R.string.sub2_key_unused))
                } else {
                    append(stringResource(R.string.sub2_model_meta, compactNum(stat.requests), compactNum(stat.totalTokens)))
                }
            }
            Text(
                text = meta,
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Unused keys show "-" instead of a formatted cost and are drawn muted in both columns.
        Text(
            text = if (stat.unused) "-" else formatCost(stat.cost),
            color = if (stat.unused) inkMuted() else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** ISO 日期转为 MM-dd；HH:mm 形式（小时桶）或无法解析时原样返回。 */
private fun shortDate(iso: String): String {
    // Five characters with a colon in the third place are treated as an hourly bucket label and
    // kept as is.
    if (iso.length == 5 && iso[2] == ':') return iso
    return try {
        // Any other text is parsed as an ISO yyyy-MM-dd date and reformatted to month-day;
        // Locale.US keeps the digits ASCII.
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("MM-dd", Locale.US))
    } catch (_: Throwable) {
        // Any parse failure returns the input unchanged instead of throwing into the composition.
        iso
    }
}

/** 首末日期的简短区间；单日只显示一个日期，空列表返回 null。 */
private fun formatRange(days: List<Sub2DailyUsage>): String? {
    if (days.isEmpty()) return null
    val first = days.first().date
    val last = days.last().date
    // Equality is tested on the raw strings before shortening. A three-day slice gives "MM-dd ~
    // MM-dd" from its first and last entries; a one-entry list gives a single date.
    return if (first == last) shortDate(first) else "${shortDate(first)} ~ ${shortDate(last)}"
}

/** USD 两位小数。 */
private fun formatCost(v: Double): String = "$" + String.format(Locale.US, "%.2f", v)

/** 大数缩写（1.2K / 3.4M）；不大于 0 时显示 "-"。 */
private fun compactNum(v: Long): String = when {
    // Zero and negative counts both show as "-", so an empty day shows a dash instead of 0.
    v <= 0 -> "-"
    // One decimal place after scaling: 1234567 becomes "1.2M" and 1500 becomes "1.5K". Values
    // below 1000 are printed as plain integers.
    v >= 1_000_000 -> String.format(Locale.US, "%.1fM", v / 1_000_000.0)
    v >= 1_000 -> String.format(Locale.US, "%.1fK", v / 1_000.0)
    else -> v.toString()
}

/** 费用柱：按列表内最大费用归一化柱高；没有正费用时显示占位。 */
@Composable
private fun DailyCostBars(days: List<Sub2DailyUsage>) {
    // Null when the list is empty or no entry has a cost above zero; either case shows the
    // placeholder box instead of bars.
    val maxCost = days.maxOfOrNull { it.cost }?.takeIf { it > 0.0 }
    if (maxCost == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(88.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.sub2_no_cost),
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }
    // 柱数越多间距越窄（≤15:3 / 16–44:2 / 更多:1）。
    val barGap = when (days.size) {
        in 0..15 -> 3.dp
        in 16..44 -> 2.dp
        else -> 1.dp
    }
    // Fixed 88dp height with 10dp top and bottom padding, leaving 68dp of height for the bars.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .padding(start = 6.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(barGap),
    ) {
        // Each entry takes an equal-weight column, and its bar fills 60% of that column's width.
        days.forEach { day ->
            val fraction = (day.cost / maxCost).toFloat().coerceIn(0.02f, 0.95f)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight(fraction)
                        .fillMaxWidth(0.6f)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    MaterialTheme.colorScheme.primary,
                                    MaterialTheme.colorScheme.primaryContainer,
                                ),
                            ),
                        ),
                )
            }
        }
    }
}

/** 单日行：日期 · 请求 · tokens · 费用（费用右对齐）。 */
@Composable
private fun DailyRow(day: Sub2DailyUsage) {
    // The weights 1.2, 1, 1 and 0.8 add up to 4, giving date, requests, tokens and cost 30%, 25%,
    // 25% and 20% of the row width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = shortDate(day.date),
            modifier = Modifier.weight(1.2f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        // Counts go through compactNum, so zero requests or tokens show as "-".
        Text(
            text = compactNum(day.requests),
            modifier = Modifier.weight(1f),
            color = inkMuted(),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = compactNum(day.totalTokens),
            modifier = Modifier.weight(1f),
            color = inkMuted(),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = formatCost(day.cost),
            modifier = Modifier.weight(0.8f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

/** 单模型行：模型名 · 请求 / tokens · 费用，可高亮。 */
@Composable
private fun ModelRow(stat: Sub2ModelStat, highlighted: Boolean = false) {
    // Highlighting only recolors the name and cost to primary and makes the name bold; the meta
    // line stays muted.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Long model names are cut to one line with an ellipsis, so the cost column on the
            // right keeps its place.
            Text(
                text = stat.model,
                color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.sub2_model_meta, compactNum(stat.requests), compactNum(stat.totalTokens)),
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            text = formatCost(stat.cost),
            color = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 紧凑统计格：上方 label、下方大数。 */
@Composable
private fun StatCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a Row weight applies before the clip, background and
    // padding that form the cell.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Text(
            text = label,
            color = inkMuted(),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(2.dp))
        // One line only, so a long value is clipped rather than making one cell taller than the
        // others.
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
