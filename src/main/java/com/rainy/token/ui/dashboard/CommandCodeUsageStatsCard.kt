/*
 * Shows a dashboard card with usage for one fixed workspace, backed by a Hilt `UsageViewModel`
 * that is keyed to that workspace. The card sets the workspace once and collects `uiState` in a
 * lifecycle-aware way. It asks the view model to sync when the refresh button is tapped or when
 * `refreshTrigger` changes to a positive value. Token and cost figures come from
 * `uiState.overview`, while the status lines for new records, errors and last sync time each
 * appear only when their own field is set.
 */
package com.rainy.token.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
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
fun CommandCodeUsageStatsCard(
    onOpenDetail: () -> Unit,
    refreshTrigger: Int = 0,
) {
    val workspace = COMMANDCODE_WORKSPACE
    // The key makes `hiltViewModel` return an instance separate from any `UsageViewModel`
    // requested with a different key in the same owner, so this workspace's state is not mixed
    // with other cards.
    val viewModel: UsageViewModel = hiltViewModel(key = "ccgo_$workspace")

    // Keyed on `Unit`, this runs once when the card enters composition, not on every
    // recomposition, so `setWorkspace` is not called again each time `uiState` changes.
    LaunchedEffect(Unit) { viewModel.setWorkspace(workspace) }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The effect restarts whenever `refreshTrigger` changes. The `> 0` guard skips the default of
    // 0, so first composition does not sync, but a parent bumping a counter to 1, 2 and so on
    // does.
    LaunchedEffect(refreshTrigger) { if (refreshTrigger > 0) viewModel.sync() }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.usage_title_commandcode),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shows the record count once there is at least one record; at zero it shows
                    // the prompt to sync instead.
                    Text(
                        if (uiState.recordCount > 0) stringResource(R.string.usage_record_count, uiState.recordCount) else stringResource(R.string.usage_click_to_sync),
                        color = inkMuted, style = MaterialTheme.typography.bodySmall
                    )
                }
                // The spinner takes the refresh button's place while syncing, so this card offers
                // no way to start a second sync until the first finishes.
                if (uiState.syncing) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(4.dp),
                        color = strawberryPink,
                        strokeWidth = 2.dp
                    )
                } else {
                    IconButton(onClick = { viewModel.sync() }) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.action_refresh))
                    }
                }
            }

            uiState.overview?.let { stats ->
                Spacer(Modifier.height(12.dp))
                // The input figure includes cache reads but not cache writes. For example, 1,200
                // input plus 800 cache-read tokens displays as 2.0K.
                val actualInputTokens = stats.inputTokens + stats.cacheReadTokens
                MetricRow(stringResource(R.string.usage_input_tokens), formatTokenCount(actualInputTokens))
                // The detail line appears only if either cache counter is positive. Each part is
                // added only when its own counter is positive, and the parts are joined with " ·
                // ".
                if (stats.cacheReadTokens > 0 || stats.cacheWriteTokens > 0) {
                    val cacheDetail = buildList {
                        if (stats.cacheReadTokens > 0) add(stringResource(R.string.usage_cache_read, formatTokenCount(stats.cacheReadTokens)))
                        if (stats.cacheWriteTokens > 0) add(stringResource(R.string.usage_cache_write, formatTokenCount(stats.cacheWriteTokens)))
                    }.joinToString(" · ")
                    Text(
                        cacheDetail,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                        color = inkMuted, style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    MetricRow(stringResource(R.string.usage_output_tokens), formatTokenCount(stats.outputTokens), modifier = Modifier.weight(1f))
                    // `totalCost` is divided by 100,000,000 and printed with four decimals, so
                    // 250,000,000 shows as $2.5000. `Locale.US` keeps the decimal separator a dot
                    // whatever the device locale.
                    MetricRow(stringResource(R.string.usage_total_cost), "$" + String.format(Locale.US, "%.4f", stats.totalCost / 100_000_000.0), modifier = Modifier.weight(1f))
                }
            }

            // The placeholder appears only when there is no overview and no sync is running;
            // `loading` chooses between the loading text and the prompt to sync.
            if (uiState.overview == null && !uiState.syncing) {
                Spacer(Modifier.height(8.dp))
                Text(
                    if (uiState.loading) stringResource(R.string.common_loading) else stringResource(R.string.usage_no_data_sync),
                    color = inkMuted, style = MaterialTheme.typography.bodyMedium
                )
            }

            // The link to the detail screen is offered only once an overview exists to expand on.
            if (uiState.overview != null) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onOpenDetail) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.action_view_usage_detail))
                }
            }

            // Only a positive count of new records from the last sync is shown; zero hides the
            // line.
            if (uiState.lastSyncResult > 0) {
                Spacer(Modifier.height(4.dp))
                Text(stringResource(R.string.usage_new_records, uiState.lastSyncResult), color = strawberryPink, style = MaterialTheme.typography.bodySmall)
            }

            // A null error hides this line; otherwise the message is resolved through `asString`
            // and prefixed with a cross mark.
            uiState.lastSyncError?.let { msg ->
                Spacer(Modifier.height(4.dp))
                Text("✗ ${msg.asString()}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // A `lastSyncAt` of zero or less counts as never synced and hides the timestamp.
            if (uiState.lastSyncAt > 0) {
                Spacer(Modifier.height(4.dp))
                Text(usageUpdatedAtText(uiState.lastSyncAt), color = inkMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Stacks a muted label above a bold pink value. The `modifier` parameter lets a caller such as the
 * output/cost row give each metric an equal weight side by side.
 */
@Composable
private fun MetricRow(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(label, color = inkMuted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = strawberryPink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Values from one million up use M and values from one thousand up use K, both with one decimal in
 * `Locale.US`. Smaller values print as plain integers, so 999 gives "999", 1,500 gives "1.5K" and
 * 2,345,678 gives "2.3M".
 */
internal fun formatTokenCount(tokens: Long): String = when {
    tokens >= 1_000_000 -> "${String.format(Locale.US, "%.1f", tokens / 1_000_000.0)}M"
    tokens >= 1_000 -> "${String.format(Locale.US, "%.1f", tokens / 1_000.0)}K"
    else -> tokens.toString()
}
