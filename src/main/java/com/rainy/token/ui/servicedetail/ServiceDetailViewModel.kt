/*
 * Holds the state of one service's detail screen: its balance, check-in, manual balance, Sub2API
 * panels and trigger test. load resets every flow and bumps serviceGeneration, then resolves the
 * account in a coroutine, shows any cached balance as Stale, and refreshes it when credentials are
 * configured. Each action reads the service, account id and generation when it is called and drops
 * its result if a later load has bumped the generation. The action methods read the account id
 * from _uiState, so until load's coroutine publishes the resolved id they see the empty default.
 */
package com.rainy.token.ui.servicedetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.cache.CachedBalance
import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CodexRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.OllamaRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.model.ServiceAccountInfo
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.Sub2DailyUsage
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.dashboard.errorToUiText
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 详情页状态。[fresh] 为余额区的展示状态，[cached] 为缓存中最新的一条余额；
 * [accountId] 为解析后的账户 id（单账户服务为空串）。
 */
data class ServiceDetailUiState(
    val fresh: State = State.Loading,
    val cached: CachedBalance? = null,
    val accountId: String = "",
    val accounts: List<ServiceAccountInfo> = emptyList(),
    val configured: Boolean = false,
    val refreshing: Boolean = false,
    val checkedInToday: Boolean = false,
    /** WorkBuddy 的签到活动信息（连签天数、每日积分）。 */
    val checkinInfo: WorkBuddyRepository.CheckinStatus? = null,
)

/**
 * 单个服务（多账户服务为单个账户）的详情：余额（新鲜 / 缓存 / 出错）、签到、手动余额、
 * Sub2API 用量明细与面板 Key、触发测试。
 */
@HiltViewModel
class ServiceDetailViewModel @Inject constructor(
    private val refreshBalanceUseCase: RefreshBalanceUseCase,
    private val balanceCache: BalanceCache,
    private val credentialRepository: CredentialRepository,
    private val checkinStatusStore: CheckinStatusStore,
    private val sub2ApiRepository: Sub2ApiRepository,
    private val workBuddyRepository: WorkBuddyRepository,
    private val codexRepository: CodexRepository,
    private val openCodeGoRepository: OpenCodeGoRepository,
    private val ollamaRepository: OllamaRepository,
) : ViewModel() {

    /**
     * DEEPSEEK is only the initial value; load overwrites it before any reload work starts.
     */
    private val _serviceType = MutableStateFlow(ServiceType.DEEPSEEK)
    val serviceType: StateFlow<ServiceType> = _serviceType.asStateFlow()

    private val _uiState = MutableStateFlow(ServiceDetailUiState())
    val uiState: StateFlow<ServiceDetailUiState> = _uiState.asStateFlow()

    private val _checkinState = MutableStateFlow<CheckinState>(CheckinState.Idle)
    val checkinState: StateFlow<CheckinState> = _checkinState.asStateFlow()

    private val _panelKeysState = MutableStateFlow<PanelKeysState>(PanelKeysState.Idle)
    val panelKeysState: StateFlow<PanelKeysState> = _panelKeysState.asStateFlow()

    private val _panelKeyStatsState = MutableStateFlow<PanelKeyStatsState>(PanelKeyStatsState.Idle)
    val panelKeyStatsState: StateFlow<PanelKeyStatsState> = _panelKeyStatsState.asStateFlow()

    private val _panelWindowStatsState = MutableStateFlow<PanelWindowStatsState>(PanelWindowStatsState.Idle)
    val panelWindowStatsState: StateFlow<PanelWindowStatsState> = _panelWindowStatsState.asStateFlow()

    /**
     * An empty list stands both for "no data" and for a failed fetch, because loadHourlyTrend
     * turns failures into an empty list.
     */
    private val _hourlyTrend = MutableStateFlow<List<Sub2DailyUsage>>(emptyList())
    val hourlyTrend: StateFlow<List<Sub2DailyUsage>> = _hourlyTrend.asStateFlow()

    private val _triggerState = MutableStateFlow<TriggerState>(TriggerState.Idle)
    val triggerState: StateFlow<TriggerState> = _triggerState.asStateFlow()

    /** 每次切换服务或账户加一；挂起中的旧请求据此丢弃结果。 */
    private var serviceGeneration = 0

    /** 上次 [load] 的参数，重组时重复调用不再重新加载。 */
    private var loadedKey: Pair<ServiceType, String?>? = null

    /**
     * This is read when each action is called, so a coroutine keeps the account that was shown
     * when the user tapped, even if the state changes later.
     */
    private val accountId: String get() = _uiState.value.accountId

    /**
     * 打开一个服务：先展示缓存（Stale），已配置时再刷新；未配置且无缓存时为 ManualModeHint。
     * [accountId] 为 null 时取默认账户。
     */
    fun load(service: ServiceType, accountId: String?) {
        // The key compares the raw argument. load(TRAE, null) twice returns early the second time,
        // but load(TRAE, "") after it reloads, even though both resolve to the default account.
        if (loadedKey == service to accountId) return
        loadedKey = service to accountId
        // The bump makes every coroutine still in flight from an earlier load, refresh, check-in
        // or panel request discard its result.
        val gen = ++serviceGeneration
        _serviceType.value = service
        // The reset happens synchronously, so while the suspending reads run the screen shows
        // Loading rather than the previous service's data.
        _uiState.value = ServiceDetailUiState()
        _checkinState.value = CheckinState.Idle
        _panelKeysState.value = PanelKeysState.Idle
        _panelKeyStatsState.value = PanelKeyStatsState.Idle
        _panelWindowStatsState.value = PanelWindowStatsState.Idle
        _hourlyTrend.value = emptyList()
        _triggerState.value = TriggerState.Idle
        viewModelScope.launch {
            val accounts = credentialRepository.accountsFor(service)
            // A blank id is treated like null. With no default account the id becomes the empty
            // string.
            val id = accountId?.takeIf { it.isNotBlank() } ?: credentialRepository.getDefaultAccount(service)?.id.orEmpty()
            val configured = credentialRepository.statusFor(service, id).state != CredentialStatus.State.NOT_CONFIGURED
            val cached = balanceCache.get(service, id)
            // This check comes after all four suspending reads, so a newer load that started in
            // the meantime wins.
            if (gen != serviceGeneration) return@launch
            // A cached entry gives Stale whether or not credentials are configured. Without a
            // cache, configured gives Loading and unconfigured gives ManualModeHint. For example,
            // an unconfigured service with a cache stays Stale, because it stops at the next
            // check.
            _uiState.value = ServiceDetailUiState(
                fresh = cached?.let { State.Stale(it.balance, it.fetchedAt) }
                    ?: if (configured) State.Loading else State.ManualModeHint,
                cached = cached,
                accountId = id,
                accounts = accounts,
                configured = configured,
            )
            // An unconfigured service gets no check-in preload and no network refresh.
            if (!configured) return@launch
            // The preload runs before refreshBalance in the same coroutine, so for WorkBuddy the
            // balance refresh waits for the check-in status request.
            if (service == ServiceType.TRAE || service == ServiceType.WORKBUDDY) preloadCheckinInfo(service, id)
            refreshBalance(service, id, gen)
        }
    }

    /** 重新拉取余额；失败时保留缓存并显示错误。 */
    fun refresh() {
        // Capture the values now rather than inside the coroutine, so a load that runs before the
        // coroutine starts makes the generation check drop this refresh.
        val service = _serviceType.value
        val id = accountId
        val gen = serviceGeneration
        viewModelScope.launch { refreshBalance(service, id, gen) }
    }

    private suspend fun refreshBalance(service: ServiceType, id: String, gen: Int) {
        _uiState.update { it.copy(refreshing = true) }
        val result = refreshBalanceUseCase(service, id)
        // The cache is read back after the use case returns, so any entry stored during the
        // refresh can become `cached` through newerOf.
        val saved = balanceCache.get(service, id)
        if (gen != serviceGeneration) return
        // On success, fresh becomes Fresh and cached becomes the newer of the old and saved
        // entries. On failure, cached is left as is, and the Error keeps its balance (possibly
        // null) next to the message and exception.
        _uiState.update { s ->
            result.fold(
                onSuccess = { s.copy(fresh = State.Fresh(it), cached = newerOf(s.cached, saved), refreshing = false) },
                onFailure = { e -> s.copy(fresh = State.Error(s.cached?.balance, errorToUiText(e), e), refreshing = false) },
            )
        }
    }

    /** fetchedAt 较新的一条。 */
    private fun newerOf(a: CachedBalance?, b: CachedBalance?): CachedBalance? =
        listOfNotNull(a, b).maxByOrNull { it.fetchedAt }

    /** 读入今日是否已签到；WorkBuddy 另取签到活动信息。 */
    private suspend fun preloadCheckinInfo(service: ServiceType, accountId: String) {
        // The generation is read here rather than passed in, so a load that happens during the
        // WorkBuddy request discards this update.
        val gen = serviceGeneration
        // Any service other than WORKBUDDY, and a failed WorkBuddy request, give null info.
        val info = if (service == ServiceType.WORKBUDDY) workBuddyRepository.fetchCheckinStatus(accountId).getOrNull() else null
        // Either source can mark today as done: the local store, or WorkBuddy reporting
        // todayCheckedIn.
        val checked = checkinStatusStore.isCheckedToday(service, accountId) || info?.todayCheckedIn == true
        // checkinInfo is always overwritten, so for TRAE it is set to null.
        if (gen == serviceGeneration) _uiState.update { it.copy(checkedInToday = checked, checkinInfo = info) }
    }

    /**
     * Loading is published synchronously, before the coroutine starts, so the button state changes
     * on the same tap.
     */
    fun checkin() {
        val service = _serviceType.value
        val id = accountId
        val gen = serviceGeneration
        _checkinState.value = CheckinState.Loading
        viewModelScope.launch { checkin(service, id, gen) }
    }

    /**
     * Only WORKBUDDY and TRAE make a check-in call; any other service gets the unsupported error at
     * once.
     */
    private suspend fun checkin(service: ServiceType, accountId: String, gen: Int) {
        val checkinState: CheckinState = when (service) {
            ServiceType.WORKBUDDY -> refreshBalanceUseCase.checkInWorkBuddy(accountId).fold(
                onSuccess = { r ->
                    when (r.outcome) {
                        // The streak count is shown only when it is positive.
                        WorkBuddyRepository.CheckinOutcome.ALREADY ->
                            CheckinState.Done(
                                if (r.streakDays > 0L) UiText.Resource(R.string.checkin_already_streak, listOf(r.streakDays))
                                else UiText.Resource(R.string.checkin_already),
                            )

                        // For example, todayCredit 0 and dailyCredit 10 shows 10 credits; if both
                        // are 0, the plain success text is shown.
                        WorkBuddyRepository.CheckinOutcome.SUCCESS ->
                            // Prefer today's granted credit; fall back to the daily credit when it is not positive.
                            CheckinState.Done(
                                (r.todayCredit.takeIf { it > 0L } ?: r.dailyCredit).let { credit ->
                                    if (credit > 0L) UiText.Resource(R.string.checkin_wb_success_credits, listOf(credit))
                                    else UiText.Resource(R.string.checkin_success)
                                },
                            )

                        // A non-blank server message is shown as is; otherwise the generic failure
                        // text is shown.
                        WorkBuddyRepository.CheckinOutcome.FAILED ->
                            CheckinState.Error(
                                if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                                else UiText.Resource(R.string.checkin_failed),
                            )

                        // QUERY is reported as a plain success, without credit details.
                        WorkBuddyRepository.CheckinOutcome.QUERY ->
                            CheckinState.Done(UiText.Resource(R.string.checkin_success))
                    }
                },
                onFailure = { CheckinState.Error(errorToUiText(it)) },
            )

            // Each TRAE outcome maps to Done, Notice or Error. Only SUCCESS and ALREADY count as
            // Done, which triggers the info reload below.
            ServiceType.TRAE -> refreshBalanceUseCase.checkInTrae(accountId).fold(
                onSuccess = { r ->
                    when (r.outcome) {
                        TraeRepository.CheckinOutcome.SUCCESS -> CheckinState.Done(UiText.Resource(R.string.checkin_success))
                        TraeRepository.CheckinOutcome.ALREADY -> CheckinState.Done(UiText.Resource(R.string.checkin_already))
                        TraeRepository.CheckinOutcome.DEVICE_BLOCKED -> CheckinState.Notice(
                            UiText.Resource(R.string.checkin_trae_device_blocked),
                        )
                        // Retryable and device-blocked outcomes become a Notice rather than an Error;
                        // a blank server message falls back to the retry-later text.
                        TraeRepository.CheckinOutcome.RETRYABLE -> CheckinState.Notice(
                            if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                            else UiText.Resource(R.string.checkin_trae_retry_later),
                        )
                        TraeRepository.CheckinOutcome.INTL_UNSUPPORTED -> CheckinState.Error(UiText.Resource(R.string.checkin_trae_intl), false)
                        // Shows the server message first, then the code when it is zero or above; a
                        // negative code falls back to the generic failure text.
                        TraeRepository.CheckinOutcome.FAILED -> CheckinState.Error(
                            if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                            else if (r.code >= 0L) UiText.Resource(R.string.checkin_trae_failed_code, listOf(r.code))
                            else UiText.Resource(R.string.checkin_failed),
                        )
                    }
                },
                onFailure = { CheckinState.Error(errorToUiText(it)) },
            )

            else -> CheckinState.Error(UiText.Resource(R.string.checkin_unsupported))
        }
        // The result is applied only if the generation captured at launch is still current, so a
        // service switch during the suspended call never gets overwritten and skips the preload.
        if (gen == serviceGeneration) {
            // Only a Done result reloads the check-in status; Notice and Error leave
            // checkedInToday as it was.
            _checkinState.value = checkinState
            // Refresh the check-in info after a completed check-in.
            if (checkinState is CheckinState.Done) preloadCheckinInfo(service, accountId)
        }
    }

    /** 手动记录余额（未配置凭证或接口不可用时）。 */
    fun saveManualBalance(amount: Double) {
        // The manual value is tied to the service and account shown at call time, not to those
        // current when the coroutine runs.
        val service = _serviceType.value
        val id = accountId
        val gen = serviceGeneration
        viewModelScope.launch { saveManualBalance(service, amount, id, gen) }
    }

    private suspend fun saveManualBalance(
        type: ServiceType,
        amount: Double,
        accountId: String,
        serviceGen: Int,
    ) {
        // The unit comes from the service's static config, so a manual entry uses the same unit as
        // that service's fetched balances.
        val cfg = ServiceConfigProvider.get(type)
        val manualBalance = ServiceBalance(type, amount, cfg.displayUnit, true)
        // The cache write always happens; only the UI update below depends on the generation and
        // service still matching.
        balanceCache.put(type, manualBalance, accountId)
        // Read back after the put, so `cached` reflects the stored entry.
        val saved = balanceCache.get(type, accountId)
        // Skipped if the generation or selected service changed while this was suspended.
        if (serviceGen == serviceGeneration && _serviceType.value == type) {
            _uiState.update {
                // A manual entry is shown as Fresh, and cached moves only if the stored entry is
                // newer than the one already held.
                it.copy(fresh = State.Fresh(manualBalance), cached = newerOf(it.cached, saved))
            }
        }
    }

    /** 非「全部」窗口的按模型统计。 */
    fun loadWindowModelStats(start: LocalDate, end: LocalDate) {
        // The account id and generation are captured before Loading is set, so a load during the
        // request leaves the new account's panel untouched.
        val id = accountId
        val gen = serviceGeneration
        _panelWindowStatsState.value = PanelWindowStatsState.Loading
        viewModelScope.launch {
            val result = sub2ApiRepository.fetchWindowModelStats(start, end, id)
            if (gen != serviceGeneration) return@launch
            // A failure's message is shown, or the exception's class name when the message is
            // null.
            _panelWindowStatsState.value = result.fold(
                onSuccess = { PanelWindowStatsState.Success(it.stats, it.allTime) },
                onFailure = { PanelWindowStatsState.Error(it.message ?: it.javaClass.simpleName) },
            )
        }
    }

    /** 某一天的按小时趋势；失败时保持空列表（卡片退回按天数据）。 */
    fun loadHourlyTrend(date: LocalDate) {
        val id = accountId
        val gen = serviceGeneration
        viewModelScope.launch {
            // Failures collapse to an empty list. No Loading state is published, so the previous
            // trend stays visible until the result arrives.
            val trend = sub2ApiRepository.fetchHourlyTrend(date, id).getOrNull().orEmpty()
            if (gen == serviceGeneration) _hourlyTrend.value = trend
        }
    }

    /** 按 Key 的用量统计。 */
    fun loadKeyStats(start: LocalDate, end: LocalDate) {
        val id = accountId
        val gen = serviceGeneration
        _panelKeyStatsState.value = PanelKeyStatsState.Loading
        viewModelScope.launch {
            val result = sub2ApiRepository.fetchKeyUsageStats(start, end, id)
            if (gen != serviceGeneration) return@launch
            _panelKeyStatsState.value = result.fold(
                onSuccess = { stats ->
                    PanelKeyStatsState.Success(stats.map {
                        // Each repository stat is copied field by field into the UI type, so the
                        // panel does not depend on the repository's model.
                        PanelKeyStatsState.KeyStat(it.keyId, it.name, it.groupName, it.requests, it.totalTokens, it.cost, it.unused)
                    })
                },
                onFailure = { PanelKeyStatsState.Error(it.message ?: it.javaClass.simpleName) },
            )
        }
    }

    /** 面板 API Key 列表。 */
    fun loadPanelKeys() {
        val id = accountId
        val gen = serviceGeneration
        _panelKeysState.value = PanelKeysState.Loading
        viewModelScope.launch {
            val result = sub2ApiRepository.fetchPanelKeys(id)
            if (gen != serviceGeneration) return@launch
            _panelKeysState.value = result.fold(
                onSuccess = { PanelKeysState.Success(it) },
                onFailure = { PanelKeysState.Error(it.message ?: it.javaClass.simpleName) },
            )
        }
    }

    /** 触发测试：发一条最短对话，展示回复与用量（Codex / OpenCode Go / Ollama）。 */
    fun trigger() {
        // No account id is captured, because these repository trigger calls take none.
        val service = _serviceType.value
        val gen = serviceGeneration
        _triggerState.value = TriggerState.Loading
        viewModelScope.launch {
            val result = when (service) {
                ServiceType.CODEX -> codexRepository.trigger()
                ServiceType.OPENCODE_GO -> openCodeGoRepository.trigger()
                ServiceType.OLLAMA -> ollamaRepository.trigger()
                else -> null
            }
            if (gen != serviceGeneration) return@launch
            // A null result means the service has no trigger and gives the not-supported error. A
            // successful response flagged isError is reported as a parse failure rather than as
            // Success.
            _triggerState.value = result?.fold(
                onSuccess = {
                    if (it.isError) TriggerState.Error(UiText.Resource(R.string.trigger_parse_failed), null) else TriggerState.Success(it)
                },
                onFailure = { TriggerState.Error(errorToUiText(it), null) },
            ) ?: TriggerState.Error(UiText.Resource(R.string.error_trigger_not_supported), null)
        }
    }
}
