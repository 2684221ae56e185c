package com.rainy.token.ui.webview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.ui.components.asString

/**
 * Codex OAuth 页：显示授权链接（复制 / 在浏览器打开 / 重新生成），粘贴授权后的回调 URL 并提交；
 * 令牌保存后回调 [onLoginComplete]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CodexOAuthScreen(
    onNavigateBack: () -> Unit,
    onLoginComplete: () -> Unit,
    viewModel: CodexOAuthViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    LaunchedEffect(state.completed) {
        if (state.completed) onLoginComplete()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.oauth_screen_title)) },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = backIconLambda) },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.oauth_steps), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.oauth_auth_url_label), style = MaterialTheme.typography.titleSmall)
            if (state.authUrl.isBlank()) {
                Text(stringResource(R.string.oauth_preparing))
            } else {
                SelectionContainer { Text(state.authUrl, style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(state.authUrl)) }) {
                        Text(stringResource(R.string.action_copy_link))
                    }
                    OutlinedButton(onClick = { uriHandler.openUri(state.authUrl) }) {
                        Text(stringResource(R.string.action_open_in_browser))
                    }
                    TextButton(onClick = viewModel::regenerateLink) {
                        Text(stringResource(R.string.action_regenerate_link))
                    }
                }
            }
            Text(stringResource(R.string.oauth_paste_callback_hint), style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = state.callbackUrl,
                onValueChange = viewModel::updateCallbackUrl,
                label = { Text(stringResource(R.string.oauth_callback_url_label)) },
                placeholder = { Text(stringResource(R.string.oauth_callback_url_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
            )
            state.error?.let { Text(it.asString(), color = MaterialTheme.colorScheme.error) }
            state.message?.let { Text(it.asString(), color = MaterialTheme.colorScheme.primary) }
            if (state.exchanging) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.padding(2.dp))
                    Text(stringResource(R.string.oauth_exchanging))
                }
            } else {
                Button(
                    onClick = viewModel::submitCallback,
                    enabled = state.callbackUrl.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.action_submit_callback))
                }
            }
        }
    }
}
