package com.rainy.token.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.data.local.ChartSettingsStore
import com.rainy.token.data.local.DailyUsage
import com.rainy.token.data.local.UsageCache
import com.rainy.token.data.repository.CredentialRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 按天的用量图表；[rangeDays] 为 0 表示全部记录。 */
data class UsageChartUiState(
    val workspaceId: String? = null,
    val rangeDays: Int = ChartSettingsStore.DEFAULT_RANGE_DAYS,
    val days: List<DailyUsage> = emptyList(),
    val loading: Boolean = false,
)

@HiltViewModel
class UsageChartViewModel @Inject constructor(
    private val cache: Provider<UsageCache>,
    private val credentialRepository: CredentialRepository,
    private val chartSettingsStore: ChartSettingsStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UsageChartUiState())
    val uiState: StateFlow<UsageChartUiState> = _uiState.asStateFlow()

    // Same rule as UsageViewModel: null means the OpenCode Go workspace of the saved credential.
    private var workspaceId: String? = null
    private var loadJob: Job? = null

    fun setWorkspace(workspaceId: String) {
        this.workspaceId = workspaceId
        load()
    }

    /** 保存时间范围（天数，0 为全部）并重新读取。 */
    fun setRange(days: Int) {
        // Saved outside loadJob, so a load started meanwhile cannot cancel the save.
        viewModelScope.launch {
            chartSettingsStore.setRangeDays(days)
            load()
        }
    }

    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            val ws = workspaceId ?: credentialRepository.defaultUsageWorkspace()
            val range = chartSettingsStore.rangeDays()
            val days = if (ws == null) emptyList() else cache.get().dailyUsage(ws, rangeStart(range))
            _uiState.value = UsageChartUiState(ws, range, days, loading = false)
        }
    }

    /** 最近 [days] 天（含今天）的起点；0 或负数为全部。 */
    private fun rangeStart(days: Int): Long {
        if (days <= 0) return 0
        val zone = ZoneId.systemDefault()
        return LocalDate.now(zone).minusDays(days - 1L).atStartOfDay(zone).toInstant().toEpochMilli()
    }
}
