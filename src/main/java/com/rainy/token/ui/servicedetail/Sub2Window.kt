/*
 * Defines the day windows of the sub2api usage chart; slice takes its bounds from range and walks
 * them day by day, so DAYS_7 always yields seven entries, with missing days filled with zero.
 */
package com.rainy.token.ui.servicedetail

import androidx.annotation.StringRes
import com.rainy.token.R
import com.rainy.token.domain.model.Sub2DailyUsage
import java.time.LocalDate

/**
 * sub2api 用量图的时间窗口。
 */
internal enum class Sub2Window(@StringRes val labelRes: Int) {
    TODAY(R.string.sub2_window_today),
    DAYS_7(R.string.sub2_window_7d),
    DAYS_30(R.string.sub2_window_30d),
    DAYS_90(R.string.sub2_window_90d),
    ALL(R.string.sub2_window_all);

    /** 该窗口在图表 X 轴应展示的天范围（含今天，[start, today] 闭区间）。 */
    fun range(): Pair<LocalDate, LocalDate> {
        val today = LocalDate.now()
        return when (this) {
            TODAY   -> today to today
            DAYS_7  -> today.minusDays(6) to today
            DAYS_30 -> today.minusDays(29) to today
            DAYS_90 -> today.minusDays(89) to today
            // ALL has the same 90-day bounds as DAYS_90 here, but slice replaces its start.
            ALL     -> today.minusDays(89) to today
        }
    }

    /** 按 [range] 把 raw 数据补 0 成等长列表，缺失天填 0。ALL 模式以第一条记录的天为起点。 */
    fun slice(all: List<Sub2DailyUsage>): List<Sub2DailyUsage> {
        val (start, end) = range().let { (s, e) ->
            // ALL: 起点用第一条记录日；无记录或日期无法解析时为今天
            if (this == ALL) {
                // Only the first element is read, so records must come oldest first; a first date
                // after today yields an empty list.
                val first = all.firstOrNull()?.let {
                    runCatching { LocalDate.parse(it.date) }.getOrNull()
                } ?: e
                first to e
            } else s to e
        }
        // Keys match only ISO dates as LocalDate.toString writes them; if a date appears twice,
        // its last record is kept.
        val map = all.associateBy { it.date }
        val out = ArrayList<Sub2DailyUsage>()
        var d = start
        while (!d.isAfter(end)) {
            val key = d.toString()
            out.add(map[key] ?: Sub2DailyUsage(key, 0L, 0L, 0.0))
            d = d.plusDays(1)
        }
        return out
    }
}
