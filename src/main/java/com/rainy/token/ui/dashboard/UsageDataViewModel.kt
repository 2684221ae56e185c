package com.rainy.token.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.local.UsageRecordEntity
import com.rainy.token.data.repository.CredentialRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 原始记录列表，新的在前。 */
data class UsageDataUiState(
    val workspaceId: String? = null,
    val records: List<UsageRecordEntity> = emptyList(),
    val loading: Boolean = false,
)

@HiltViewModel
class UsageDataViewModel @Inject constructor(
    private val usageCache: UsageCache,
    private val credentialRepository: CredentialRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UsageDataUiState())
    val uiState: StateFlow<UsageDataUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    /** 读取 [workspaceId] 的记录；null 时用 OpenCode Go 凭证里的 workspace。 */
    fun load(workspaceId: String? = null) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            val ws = workspaceId ?: credentialRepository.defaultUsageWorkspace()
            val records = if (ws == null) emptyList() else usageCache.records(ws)
            _uiState.value = UsageDataUiState(ws, records, loading = false)
        }
    }
}
