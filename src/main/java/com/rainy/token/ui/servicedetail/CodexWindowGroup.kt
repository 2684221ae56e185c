/*
 * Internal two-value grouping, CODEX or SPARK, visible only inside its module.
 */
package com.rainy.token.ui.servicedetail

internal enum class CodexWindowGroup { CODEX, SPARK }
