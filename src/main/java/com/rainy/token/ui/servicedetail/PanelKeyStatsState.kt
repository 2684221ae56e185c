/*
 * Sealed per-key usage states: loading, success with a KeyStat list, error with a plain String
 * message, or idle.
 */
package com.rainy.token.ui.servicedetail

/** 面板侧按 Key 的用量统计状态。 */
sealed class PanelKeyStatsState {
    data object Loading : PanelKeyStatsState()

    data class Success(
        val stats: List<KeyStat>,
    ) : PanelKeyStatsState()

    data class Error(
        val message: String,
    ) : PanelKeyStatsState()

    data object Idle : PanelKeyStatsState()

    /**
     * One key's totals; groupName may be null, and unused is passed in rather than computed from
     * requests.
     */
    data class KeyStat(
        val keyId: Long,
        val name: String,
        val groupName: String?,
        val requests: Long,
        val totalTokens: Long,
        val cost: Double,
        val unused: Boolean,
    )
}
