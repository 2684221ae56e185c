package com.rainy.token.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.ui.settings.UpdateViewModel.Phase
import com.rainy.token.ui.theme.inkMuted

/**
 * 设置页的「版本更新」卡片：按 [UpdateViewModel.Phase] 显示检查、发现新版本→下载（进度）→安装，
 * 或请求「安装未知应用」权限；从系统授权页返回后再次调用 install。
 */
@Composable
internal fun UpdateRow(viewModel: UpdateViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        (viewModel.uiState.value.phase as? Phase.NeedInstallPermission)?.let { viewModel.install(it.file) }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.title_update), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource(R.string.update_current_version, state.currentVersionName, state.currentVersionCode),
                color = inkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            when (val phase = state.phase) {
                Phase.Idle -> UpdateAction(R.string.update_check) { viewModel.checkForUpdate() }
                Phase.Checking -> {
                    Text(stringResource(R.string.update_checking))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                is Phase.Available -> {
                    Text(stringResource(R.string.update_available, phase.info.versionName), fontWeight = FontWeight.SemiBold)
                    if (phase.info.notes.isNotBlank()) Text(phase.info.notes, style = MaterialTheme.typography.bodySmall)
                    UpdateAction(R.string.update_download) { viewModel.downloadAndInstall(phase.info) }
                }
                Phase.Latest -> {
                    Text(stringResource(R.string.update_latest))
                    UpdateAction(R.string.update_check) { viewModel.checkForUpdate() }
                }
                is Phase.Downloading -> {
                    Text(stringResource(R.string.update_downloading, (phase.progress * 100).toInt()))
                    LinearProgressIndicator(progress = { phase.progress }, modifier = Modifier.fillMaxWidth())
                }
                is Phase.Ready -> {
                    Text(stringResource(R.string.update_download_finished))
                    phase.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    UpdateAction(R.string.update_install) { viewModel.install(phase.file) }
                }
                is Phase.NeedInstallPermission -> {
                    Text(stringResource(R.string.update_install_permission_tip), style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        UpdateAction(R.string.update_enable_permission) {
                            permissionLauncher.launch(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                            )
                        }
                        UpdateAction(R.string.update_install) { viewModel.install(phase.file) }
                    }
                }
                is Phase.Error -> {
                    Text(stringResource(R.string.update_failed, phase.message), color = MaterialTheme.colorScheme.error)
                    UpdateAction(R.string.update_check) { viewModel.checkForUpdate() }
                }
            }
        }
    }
}

@Composable
private fun UpdateAction(label: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(label)) }
}
