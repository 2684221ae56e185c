/*
 * Loading per-model panel window stats is in one of four states: idle, loading, a stat list, or an
 * error message.
 */
package com.rainy.token.ui.servicedetail

import com.rainy.token.domain.model.Sub2ModelStat

sealed class PanelWindowStatsState {
    data object Idle : PanelWindowStatsState()
    data object Loading : PanelWindowStatsState()
    data class Success(
        val stats: List<Sub2ModelStat>,
        val allTime: Boolean = false,
    ) : PanelWindowStatsState()

    data class Error(val message: String) : PanelWindowStatsState()
}
