/*
 * Drives the in-app update flow as one observable phase: creating the view model starts an update
 * check, a found update can be downloaded with progress, and the downloaded file is handed to the
 * system package installer. Each step replaces the phase in a single state flow that the UI
 * observes, so the latest call's phase wins. Installing first checks that the app may request
 * package installs, then shares the file through a FileProvider content URI and tries two
 * installer intents in turn.
 */
package com.rainy.token.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.BuildConfig
import com.rainy.token.data.repository.UpdateRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class UpdateViewModel @Inject constructor(
    private val updateRepository: UpdateRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /** 下载 / 安装阶段机。 */
    sealed interface Phase {
        object Idle : Phase
        object Checking : Phase
        data class Available(val info: UpdateRepository.UpdateInfo) : Phase
        object Latest : Phase
        data class Downloading(val progress: Float) : Phase
        /**
         * Ready keeps the file with an optional error, so after a failed installer launch the UI
         * still holds the file to retry.
         */
        data class Ready(val file: File, val error: String? = null) : Phase
        data class NeedInstallPermission(val file: File) : Phase
        data class Error(val message: String) : Phase
    }

    data class UiState(
        val phase: Phase = Phase.Idle,
        val currentVersionName: String = BuildConfig.VERSION_NAME,
        val currentVersionCode: Int = BuildConfig.VERSION_CODE
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // 创建时立即检查更新
        checkForUpdate()
    }

    /**
     * Checking is set synchronously before the coroutine starts. A null result from the repository
     * means no newer version and maps to Latest.
     */
    fun checkForUpdate() {
        _uiState.update { it.copy(phase = Phase.Checking) }
        viewModelScope.launch {
            updateRepository.checkForUpdate()
                .onSuccess { info ->
                    _uiState.update {
                        it.copy(phase = if (info != null) Phase.Available(info) else Phase.Latest)
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(phase = Phase.Error(e.message ?: "unknown")) }
                }
        }
    }

    fun downloadAndInstall(info: UpdateRepository.UpdateInfo) {
        _uiState.update { it.copy(phase = Phase.Downloading(0f)) }
        viewModelScope.launch {
            updateRepository.downloadApk(info) { downloaded, total ->
                val progress = if (total > 0) downloaded.toFloat() / total else 0f
                _uiState.update { it.copy(phase = Phase.Downloading(progress)) }
            }
                .onSuccess { file -> install(file) }
                .onFailure { e ->
                    _uiState.update { it.copy(phase = Phase.Error(e.message ?: "unknown")) }
                }
        }
    }

    /** 触发系统安装界面。 */
    fun install(file: File) {
        // Any exception from the check counts as not allowed, so the phase becomes
        // NeedInstallPermission and no intent is sent.
        val canInstall = runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
        if (!canInstall) {
            _uiState.update { it.copy(phase = Phase.NeedInstallPermission(file)) }
            return
        }
        // Set before launching, so a successful launch leaves the phase at Ready.
        _uiState.update { it.copy(phase = Phase.Ready(file)) }

        // getUriForFile throws if no provider with this authority covers the file; that case is
        // reported as Ready with a message.
        val authority = "${context.packageName}.fileprovider"
        val uri: Uri = try {
            FileProvider.getUriForFile(context, authority, file)
        } catch (e: Exception) {
            _uiState.update { it.copy(phase = Phase.Ready(file, "安装文件无效：${e.message ?: "未知错误"}")) }
            return
        }

        // ACTION_VIEW 启动失败时改用 ACTION_INSTALL_PACKAGE。
        val primary = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the activity is started from an application context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val launched = runCatching { context.startActivity(primary) }
        if (launched.isSuccess) return

        val fallback = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If this launch also fails, the phase stays Ready with the launch error.
        runCatching { context.startActivity(fallback) }
            .onFailure { e ->
                _uiState.update { it.copy(phase = Phase.Ready(file, "无法启动安装器：${e.message ?: "未知错误"}")) }
            }
    }
}
