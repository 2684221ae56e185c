package com.rainy.token.ui.dashboard

import androidx.compose.runtime.Composable

/**
 * Pairs an id string with the composable content it renders.
 */
private data class DashboardHomeItem(
    val id: String,
    val content: @Composable () -> Unit,
)
