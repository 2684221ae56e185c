/*
 * Holds the home screen's state and turns repository results into flows the UI collects. Cards are
 * always rebuilt from local storage by buildCards: the repository's account states, the balance
 * cache, the check-in store and the errors from the last refresh. refresh first updates balances
 * over the network and then rebuilds. The Sub2API panel actions all resolve the default Sub2API
 * account first and do nothing when there is none. After a create, delete or group switch, the key
 * list is reloaded whether the action succeeded or failed.
 */
package com.rainy.token.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.dashboard.autocheckin.AutoCheckinManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Maps a failure to display text. For RateLimited, a retryAfterSeconds of 30 becomes a nested
 * suffix resource carrying 30 as the argument, and null becomes an empty-string argument. The
 * template therefore always gets exactly one argument.
 */
@Suppress("CyclomaticComplexMethod")
internal fun errorToUiText(error: Throwable): UiText =
    when (error) {
        is RepositoryError.SessionExpired ->
            UiText.Resource(R.string.error_credential_session_expired)
        is RepositoryError.InvalidCredential ->
            UiText.Resource(R.string.error_credential_invalid_reconfigure)
        is RepositoryError.RateLimited ->
            UiText.Resource(
                R.string.error_rate_limited_retry,
                listOf(
                    error.retryAfterSeconds?.let { UiText.Resource(R.string.error_rate_limited_retry_suffix, listOf(it)) } ?: "",
                ),
            )
        is RepositoryError.Network ->
            UiText.Resource(R.string.error_network_check)
        is RepositoryError.ServerError ->
            UiText.Resource(R.string.error_server_http, listOf(error.code))
        is RepositoryError.ParseError ->
            when (error.reason) {
                // This inner when has no else branch, so each ParseErrorReason has its own
                // message.
                RepositoryError.ParseErrorReason.EMPTY_BODY ->
                    UiText.Resource(R.string.error_parse_empty_body)
                RepositoryError.ParseErrorReason.NOT_JSON_OBJECT ->
                    UiText.Resource(R.string.error_parse_not_json)
                RepositoryError.ParseErrorReason.NO_WINDOWS ->
                    UiText.Resource(R.string.error_parse_no_windows)
                RepositoryError.ParseErrorReason.NO_MODELS ->
                    UiText.Resource(R.string.error_parse_no_models)
                RepositoryError.ParseErrorReason.MODELS_EMPTY ->
                    UiText.Resource(R.string.error_parse_models_empty)
                RepositoryError.ParseErrorReason.MALFORMED_RESPONSE ->
                    UiText.Resource(R.string.error_parse_malformed)
            }
        is RepositoryError.CredentialChanged ->
            UiText.Resource(R.string.error_credential_changed_reload)
        is RepositoryError.Unknown ->
            UiText.Resource(R.string.common_unknown)
        else ->
            // 未映射的异常：有 message 则原样显示，否则显示未知
            error.message?.let(UiText::Dynamic) ?: UiText.Resource(R.string.common_unknown)
    }

/**
 * 首页：每个已配置的服务账户一张卡片（余额只取自 [BalanceCache]），全部刷新，
 * Sub2API 默认账户的面板操作（Key 列表、创建/删除、切换分组、兑换码），以及自动签到开关与报告。
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    internal val credentialRepository: CredentialRepository,
    internal val refreshBalanceUseCase: RefreshBalanceUseCase,
    private val balanceCache: BalanceCache,
    private val checkinStatusStore: CheckinStatusStore,
    private val sub2ApiRepository: Sub2ApiRepository,
    private val autoCheckinManager: AutoCheckinManager,
) : ViewModel() {

    /**
     * This list is replaced as a whole on every rebuild and is never edited in place.
     */
    private val _cards = MutableStateFlow<List<DashboardCardUi>>(emptyList())
    val cards: StateFlow<List<DashboardCardUi>> = _cards.asStateFlow()

    /**
     * This flag is true only while refresh is running; reloadLocalState does not set it.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // 上次刷新失败的账户及其错误文字；下次刷新成功即清除
    private var fetchErrors: Map<AccountKey, UiText> = emptyMap()

    /**
     * A null value here means the list has not been loaded yet. An empty list means it loaded and
     * had no keys.
     */
    private val _panelKeys = MutableStateFlow<List<Sub2ApiRepository.PanelApiKey>?>(null)
    /** Sub2API 面板的 Key 列表；null = 尚未加载。 */
    val panelKeys: StateFlow<List<Sub2ApiRepository.PanelApiKey>?> = _panelKeys.asStateFlow()

    private val _panelGroups = MutableStateFlow<List<Sub2ApiRepository.PanelGroup>>(emptyList())
    val panelGroups: StateFlow<List<Sub2ApiRepository.PanelGroup>> = _panelGroups.asStateFlow()

    /**
     * This holds the created key in plain text until consumeRecentlyCreatedKey clears it.
     */
    private val _recentlyCreatedKey = MutableStateFlow<String?>(null)
    /** 刚创建的 Key 明文，只在创建成功的对话框里显示一次。 */
    val recentlyCreatedKey: StateFlow<String?> = _recentlyCreatedKey.asStateFlow()

    /**
     * This holds a one-shot message for both panel failures and redeem success, and
     * consumePanelActionMessage clears it.
     */
    private val _panelActionMessage = MutableStateFlow<UiText?>(null)
    val panelActionMessage: StateFlow<UiText?> = _panelActionMessage.asStateFlow()

    /**
     * The toggle is seeded once from the manager. After that, only setAutoCheckinEnabled keeps the
     * two in step.
     */
    private val _autoCheckinEnabled = MutableStateFlow(autoCheckinManager.enabled)
    val autoCheckinEnabled: StateFlow<Boolean> = _autoCheckinEnabled.asStateFlow()

    /**
     * This exposes the manager's report flow directly, so the view model keeps no copy of it.
     */
    val autoCheckinReport: StateFlow<List<AutoCheckinManager.ServiceResult>?> = autoCheckinManager.report

    /**
     * Cards are first built from local data only, so the screen fills in without waiting for the
     * network.
     */
    init {
        reloadLocalState()
        // 应用启动时按开关重新布置（或取消）每日闹钟
        autoCheckinManager.refreshSchedule()
    }

    /** 刷新全部账户的余额，再按缓存重建卡片。 */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            val results = refreshBalances(this@DashboardViewModel)
            // fetchErrors is replaced as a whole, so an account that now succeeds, or has a null
            // result, loses its old error. Only results that hold an exception produce an entry.
            fetchErrors = results.mapNotNull { (key, result) ->
                result?.exceptionOrNull()?.let { key to errorToUiText(it) }
            }.toMap()
            // Cards are rebuilt only after fetchErrors is assigned, so each card sees this round's
            // error.
            _cards.value = buildCards()
            _isRefreshing.value = false
        }
    }

    /** 只读本地状态（凭证、余额缓存、签到记录）重建卡片，不访问网络。 */
    fun reloadLocalState() {
        viewModelScope.launch { _cards.value = buildCards() }
    }

    /** 卡片顺序：按服务顺序，同一服务中默认账户在前。 */
    internal fun orderAccountEntries(
        states: List<CredentialRepository.AccountState>,
    ): List<CredentialRepository.AccountState> =
        states.sortedWith(compareBy({ it.service.ordinal }, { it.account?.isDefault != true }))

    /**
     * The sort puts accounts in service-enum order, and within a service the default account comes
     * first, because false sorts before true. Accounts with no account object count as
     * non-default. sortedWith is stable, so the repository's order holds among ties. The filter
     * then drops NOT_CONFIGURED entries.
     */
    private suspend fun buildCards(): List<DashboardCardUi> {
        val states = credentialRepository.readAccountStates()
        return orderAccountEntries(states)
            .filter { it.status.state != CredentialStatus.State.NOT_CONFIGURED }
            .map { entry ->
                val accountId = entry.account?.id
                // The credential is read for each card to get its fingerprint and the Sub2API site
                // icon.
                val credential = credentialRepository.get(entry.service, accountId)
                // accountIndex is the entry's position in the repository's unsorted and unfiltered
                // list for that service. For example, if service A is listed as [x, y], then y
                // gets 1 even when it is the default account. The fingerprint is the credential's
                // hashCode in hex, so a hash of 255 gives "ff".
                DashboardCardUi(
                    service = entry.service,
                    accountId = accountId,
                    accountLabel = entry.account?.label,
                    accountIndex = states.filter { it.service == entry.service }.indexOf(entry),
                    isDefaultAccount = entry.account?.isDefault == true,
                    credentialState = entry.status.state,
                    credentialFingerprint = credential?.hashCode()?.toString(16),
                    cachedBalance = balanceCache.get(entry.service, accountId),
                    lastFetchError = fetchErrors[AccountKey(entry.service, accountId)],
                    siteIcon = (credential as? Credential.Sub2ApiCredential)?.siteIcon,
                    checkedInToday = checkinStatusStore.isCheckedToday(entry.service, accountId),
                )
            }
    }

    // ── Sub2API 面板：默认账户 ──

    private suspend fun panelAccountId(): String? =
        credentialRepository.getDefaultAccount(ServiceType.SUB2API)?.id

    /** 面板错误多带有后端给出的可读文字（Unknown 包装），其余按通用错误映射。 */
    private fun panelError(e: Throwable): UiText =
        (e as? RepositoryError.Unknown)?.message?.let(UiText::Dynamic) ?: errorToUiText(e)

    /** 加载面板的 Key 列表与可用分组。 */
    fun loadPanelKeys() {
        // This does nothing when no default Sub2API account exists.
        viewModelScope.launch { panelAccountId()?.let { loadPanelKeys(it) } }
    }

    /**
     * If fetching the keys fails, the previous key list stays and a message is shown.
     */
    private suspend fun loadPanelKeys(accountId: String) {
        sub2ApiRepository.fetchPanelKeys(accountId)
            .onSuccess { _panelKeys.value = it }
            .onFailure { _panelActionMessage.value = panelError(it) }
        // A failure to load groups is silent, and the previous groups are kept.
        sub2ApiRepository.fetchPanelGroups(accountId).onSuccess { _panelGroups.value = it }
    }

    fun createPanelKey(name: String, groupId: Long?) {
        viewModelScope.launch {
            val accountId = panelAccountId() ?: return@launch
            // On success, the plain-text key is stored for the one-time dialog.
            sub2ApiRepository.createPanelKey(name, groupId, accountId)
                .onSuccess { _recentlyCreatedKey.value = it }
                .onFailure { _panelActionMessage.value = panelError(it) }
            // The list is reloaded even after a failure, so it matches the server.
            loadPanelKeys(accountId)
        }
    }

    /**
     * This follows the same flow as creating a key: resolve the account, report any failure, then
     * reload.
     */
    fun deletePanelKey(keyId: Long) {
        viewModelScope.launch {
            val accountId = panelAccountId() ?: return@launch
            sub2ApiRepository.deletePanelKey(keyId, accountId).onFailure { _panelActionMessage.value = panelError(it) }
            loadPanelKeys(accountId)
        }
    }

    /**
     * Only the key's group is sent, as a named argument. The key is then reloaded to show the new
     * group.
     */
    fun switchPanelGroup(keyId: Long, groupId: Long) {
        viewModelScope.launch {
            val accountId = panelAccountId() ?: return@launch
            sub2ApiRepository.updatePanelKey(keyId, groupId = groupId, accountId = accountId)
                .onFailure { _panelActionMessage.value = panelError(it) }
            loadPanelKeys(accountId)
        }
    }

    /** 兑换成功后刷新该账户余额，卡片随即显示新余额。 */
    fun redeemPanelCode(code: String) {
        // Unlike the key actions, redeeming does not reload the key list. On failure it leaves
        // both the cards and the balance unchanged.
        viewModelScope.launch {
            val accountId = panelAccountId() ?: return@launch
            sub2ApiRepository.redeemPanelCode(code, accountId)
                .onSuccess { message ->
                    _panelActionMessage.value = UiText.Dynamic(message)
                    // The balance refresh must finish before the rebuild, because buildCards reads
                    // the balance only from the cache.
                    refreshBalanceUseCase(ServiceType.SUB2API, accountId)
                    _cards.value = buildCards()
                }
                .onFailure { _panelActionMessage.value = panelError(it) }
        }
    }

    /**
     * The UI calls this after showing the key once, so the plain text does not stay in memory.
     */
    fun consumeRecentlyCreatedKey() {
        _recentlyCreatedKey.value = null
    }

    fun consumePanelActionMessage() {
        _panelActionMessage.value = null
    }

    // ── 自动签到 ──

    /** 写入开关；[AutoCheckinManager.enabled] 的 setter 随之布置或取消每日闹钟。 */
    fun setAutoCheckinEnabled(enabled: Boolean) {
        // The manager's setter is called first, so the alarm is scheduled before the UI flow
        // reflects the change.
        autoCheckinManager.enabled = enabled
        _autoCheckinEnabled.value = enabled
    }

    /**
     * This clears the report inside the manager, and autoCheckinReport reflects it through the
     * shared flow.
     */
    fun consumeAutoCheckinReport() {
        autoCheckinManager.consumeReport()
    }
}
