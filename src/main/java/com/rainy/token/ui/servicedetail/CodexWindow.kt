package com.rainy.token.ui.servicedetail

/** Codex 单个限额窗口。 */
private data class CodexWindow(
    val rawLabel: String,
    val usedPct: Float,
    val resetAt: Long?,
    val group: CodexWindowGroup = CodexWindowGroup.CODEX,
)
