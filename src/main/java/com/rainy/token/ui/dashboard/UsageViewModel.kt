package com.rainy.token.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.local.UsageTotals
import com.rainy.token.data.repository.CommandCodeGoRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 用量卡片与概览页的状态。[overview] 为 null 表示当前 workspace 还没有记录；
 * [lastSyncResult] 为上次同步新增的条数，[lastSyncAt] 为 0 表示从未同步。
 */
data class UsageUiState(
    val workspaceId: String? = null,
    val recordCount: Int = 0,
    val loading: Boolean = false,
    val syncing: Boolean = false,
    val overview: UsageTotals? = null,
    val models: List<UsageTotals> = emptyList(),
    val lastSyncResult: Int = 0,
    val lastSyncError: UiText? = null,
    val lastSyncAt: Long = 0,
)

/** CommandCode Go 的记录存于这个 workspace。 */
internal const val COMMANDCODE_WORKSPACE = "commandcode"

/** 未指定 workspace 时取 OpenCode Go 凭证里的 workspace ID；未配置时为 null。 */
internal suspend fun CredentialRepository.defaultUsageWorkspace(): String? =
    (get(ServiceType.OPENCODE_GO) as? Credential.SessionCredential)?.workspaceId?.takeIf { it.isNotBlank() }

@HiltViewModel
class UsageViewModel @Inject constructor(
    private val usageCache: UsageCache,
    private val credentialRepository: CredentialRepository,
    private val openCodeGoRepository: OpenCodeGoRepository,
    private val commandCodeGoRepository: CommandCodeGoRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UsageUiState())
    val uiState: StateFlow<UsageUiState> = _uiState.asStateFlow()

    // Set by setWorkspace; while null every load resolves the OpenCode Go workspace again.
    private var workspaceId: String? = null

    // A newer load cancels the running one, so a late default-workspace load cannot overwrite the
    // state of a workspace set afterwards.
    private var loadJob: Job? = null

    /** 切换到 [workspaceId] 并读取其统计。 */
    fun setWorkspace(workspaceId: String) {
        this.workspaceId = workspaceId
        loadStats()
    }

    /** 清空状态并回到默认 workspace。 */
    fun reset() {
        loadJob?.cancel()
        workspaceId = null
        _uiState.value = UsageUiState()
    }

    /** 把 [chart] 与本 view model 指向同一个 workspace。 */
    fun syncChartViewModel(workspaceId: String, chart: UsageChartViewModel) {
        setWorkspace(workspaceId)
        chart.setWorkspace(workspaceId)
    }

    /** 从本地库读取当前 workspace 的统计，不访问网络。 */
    fun loadStats() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            refresh()
        }
    }

    /**
     * 从服务端拉取上次最新记录之后的记录并写入本地库。按 id 去重，
     * 所以重叠的记录不会重复计入 [UsageUiState.lastSyncResult]。
     */
    fun sync() {
        if (_uiState.value.syncing) return
        _uiState.update { it.copy(syncing = true, lastSyncError = null) }
        viewModelScope.launch {
            val ws = workspaceId ?: credentialRepository.defaultUsageWorkspace()
            if (ws == null) {
                _uiState.update {
                    it.copy(syncing = false, lastSyncResult = 0, lastSyncError = UiText.Resource(R.string.error_credential_not_configured))
                }
                return@launch
            }
            val since = usageCache.latestTimeCreated(ws)
            val result = if (ws == COMMANDCODE_WORKSPACE) {
                commandCodeGoRepository.fetchUsageRecords(since)
            } else {
                openCodeGoRepository.fetchUsageRecords(ws, since)
            }
            val added = result.map { records ->
                usageCache.insertRecords(records.map { it.copy(workspaceId = ws) })
                    .also { usageCache.setLastSyncAt(ws, System.currentTimeMillis()) }
            }
            // The counts are read first, so the new-record line and the record count change together.
            refresh()
            _uiState.update {
                it.copy(syncing = false, lastSyncResult = added.getOrDefault(0), lastSyncError = added.exceptionOrNull()?.let(::errorToUiText))
            }
        }
    }

    private suspend fun refresh() {
        val ws = workspaceId ?: credentialRepository.defaultUsageWorkspace()
        if (ws == null) {
            _uiState.update { it.copy(workspaceId = null, loading = false) }
            return
        }
        val count = usageCache.recordCount(ws)
        val overview = usageCache.overview(ws)
        val models = usageCache.modelTotals(ws)
        val lastSyncAt = usageCache.lastSyncAt(ws)
        _uiState.update {
            it.copy(
                workspaceId = ws,
                recordCount = count,
                overview = overview,
                models = models,
                lastSyncAt = lastSyncAt,
                loading = false,
            )
        }
    }
}
