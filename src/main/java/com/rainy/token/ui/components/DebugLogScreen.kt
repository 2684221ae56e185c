package com.rainy.token.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.ui.theme.inkMuted

/** 调试日志页：列出 [DebugLog] 的最近记录，右上角一键清空。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugLogScreen(onBack: () -> Unit) {
    val lines by DebugLog.lines.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = DebugLogScreenSlots.title,
                navigationIcon = { IconButton(onClick = onBack, content = DebugLogScreenSlots.backIcon) },
                actions = DebugLogScreenSlots.clearButton,
            )
        },
    ) { innerPadding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item { Text(stringResource(R.string.debug_log_desc), color = inkMuted, style = MaterialTheme.typography.bodySmall) }
            if (lines.isEmpty()) {
                item { Text(stringResource(R.string.debug_log_empty), style = MaterialTheme.typography.bodyMedium) }
            }
            items(lines.asReversed()) { line ->
                Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
