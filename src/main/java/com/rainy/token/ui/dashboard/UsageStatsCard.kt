/*
 * Shows a card summarizing token usage from UsageViewModel's state: it loads stats once on entry
 * and syncs either when the caller bumps refreshTrigger or when the refresh icon is tapped. The
 * header shows the record count or a sync prompt, and a spinner stands in for the refresh button
 * while a sync runs. Token and cost metrics appear only when an overview exists; otherwise a
 * loading or no-data line takes their place. A footer reports the last sync's new-record count,
 * error and time, and MetricRow lays out each label-over-value pair.
 */
package com.rainy.token.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.ui.components.asString
import com.rainy.token.ui.theme.inkMuted
import com.rainy.token.ui.theme.strawberryPink
import java.util.Locale

@Composable
fun UsageStatsCard(
    onOpenDetail: () -> Unit,
    onOpenHeatmap: () -> Unit = {},
    refreshTrigger: Int = 0,
    viewModel: UsageViewModel = hiltViewModel(),
) {
    // Each new state value recomposes the card, and collection pauses while the lifecycle is below
    // STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so it runs once each time the card enters composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.loadStats() }
    // This effect also runs on first composition, but the positive check skips the default 0, so a
    // fresh card only loads. A change from 0 to 1 starts a sync, recomposing with the same value
    // starts nothing, and changing to 0 or a negative value relaunches the effect without syncing.
    LaunchedEffect(refreshTrigger) { if (refreshTrigger > 0) viewModel.sync() }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.usage_title_opencode),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = if (uiState.recordCount > 0) {
                            stringResource(R.string.usage_record_count, uiState.recordCount)
                        } else {
                            stringResource(R.string.usage_click_to_sync)
                        },
                        color = inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // While syncing, the spinner replaces the button, so this card offers no way to
                // start a second sync until the first one ends.
                if (uiState.syncing) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(4.dp),
                        color = strawberryPink,
                        strokeWidth = 2.dp,
                    )
                } else {
                    IconButton(onClick = { viewModel.sync() }) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.action_sync_usage), tint = strawberryPink, modifier = Modifier.size(20.dp))
                    }
                }
            }

            // Stats metrics
            val overview = uiState.overview
            if (overview != null) {
                Spacer(Modifier.height(12.dp))
                
                // Input Tokens (Total Input = input + cache read)
                val totalInput = overview.inputTokens + overview.cacheReadTokens
                MetricRow(label = stringResource(R.string.usage_input_tokens), value = formatTokenCount(totalInput))
                
                // The sub-line shows only if one of the cache counts is positive, and each part is
                // added only when its own count is positive. With both counts present the parts
                // are joined as "read · write".
                if (overview.cacheReadTokens > 0 || overview.cacheWriteTokens > 0) {
                    val subLabels = mutableListOf<String>()
                    if (overview.cacheReadTokens > 0) subLabels.add(stringResource(R.string.usage_cache_read, formatTokenCount(overview.cacheReadTokens)))
                    if (overview.cacheWriteTokens > 0) subLabels.add(stringResource(R.string.usage_cache_write, formatTokenCount(overview.cacheWriteTokens)))
                    Text(
                        text = subLabels.joinToString(" · "),
                        color = inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                    )
                }

                Spacer(Modifier.height(4.dp))
                
                // Output Tokens & Total Cost
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Both metrics use weight 1f, so they split the row evenly. The cost is
                    // divided by 1e8 and printed with four decimals in Locale.US, so the separator
                    // is always a dot: 123456789 becomes "$1.2346".
                    MetricRow(label = stringResource(R.string.usage_output_tokens), value = formatTokenCount(overview.outputTokens), modifier = Modifier.weight(1f))
                    // Total cost is stored scaled by 1e8
                    MetricRow(label = stringResource(R.string.usage_total_cost), value = "$${"%.4f".format(Locale.US, overview.totalCost / 100_000_000.0)}", modifier = Modifier.weight(1f))
                }
            }

            // During a sync with no overview, only the header spinner shows. Otherwise the loading
            // flag chooses between the loading text and the prompt to sync.
            if (overview == null && !uiState.syncing) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(if (uiState.loading) R.string.common_loading else R.string.usage_no_data_sync),
                    color = inkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The weighted spacer pushes the heatmap button to the right edge, opposite the detail
            // button.
            if (overview != null) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onOpenDetail) { Text(stringResource(R.string.action_view_usage_detail)) }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onOpenHeatmap) { Text(stringResource(R.string.heatmap_entry)) }
                }
            }

            // Zero or a negative result hides the line, so a sync that added nothing shows no
            // count.
            if (uiState.lastSyncResult > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.usage_new_records, uiState.lastSyncResult),
                    color = strawberryPink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A null error hides the line. A present error is shown after a cross mark in the
            // theme's error color.
            uiState.lastSyncError?.let { err ->
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "✗ ${err.asString()}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A value of 0 hides the timestamp, so nothing shows until a sync time has been
            // recorded.
            if (uiState.lastSyncAt > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = usageUpdatedAtText(uiState.lastSyncAt),
                    color = inkMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun MetricRow(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a weight set by the caller still applies. Alone, the
    // row fills the card's width, and inside the cost row it takes half.
    Column(modifier = modifier.fillMaxWidth()) {
        Text(label, color = inkMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            value,
            color = strawberryPink,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}
