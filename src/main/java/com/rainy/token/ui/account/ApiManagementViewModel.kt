/*
 * Backs the API management screen with three observable states: the service rows, a one-shot
 * message and the set of services under test. load reads the local state and stored credential of
 * every ServiceType, builds one row per service, then splits them into configured rows and addable
 * services. delete and test each run their repository or use-case call in viewModelScope, post a
 * message and then call load again, so the rows reflect the change. The UI is expected to call
 * clearMessage after showing a message.
 */
package com.rainy.token.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.components.formatAmount
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * "API 管理"页：
 * 列出所有支持的服务及凭证状态，支持删除本地凭证与测试连接。
 */
@HiltViewModel
class ApiManagementViewModel @Inject constructor(
    private val credentialRepository: CredentialRepository,
    private val refreshBalanceUseCase: RefreshBalanceUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ApiManagementUiState())
    /**
     * Read-only view of the row state; only load writes it.
     */
    val uiState: StateFlow<ApiManagementUiState> = _uiState.asStateFlow()

    /** 一次性反馈（测试结果 / 删除确认），由 [clearMessage] 清空。 */
    private val _message = MutableStateFlow<UiText?>(null)
    val message: StateFlow<UiText?> = _message

    /** 正在测试的服务集合。 */
    private val _testing = MutableStateFlow<Set<ServiceType>>(emptySet())
    val testing: StateFlow<Set<ServiceType>> = _testing

    /**
     * Runs on construction so the screen has rows without any call from the UI.
     */
    init {
        load()
    }

    /** 从仓储重建全部服务行，并拆分为已配置行与未配置服务。 */
    fun load() {
        viewModelScope.launch {
            val states = credentialRepository.readLocalStates()
            // getValue requires readLocalStates to hold an entry for every ServiceType; a missing
            // service throws instead of yielding a default row.
            val rows = ServiceType.entries.map { service ->
                val localState = states.getValue(service)
                val credential = credentialRepository.get(service)
                // The label is only a masked form, except for Sub2Api, which shows its baseUrl; a
                // 15-character key such as "sk-abcdef123456" shows as "sk-a••••3456". The account
                // count is read only for multi-account services and is 0 for all others.
                ApiRowUi(
                    service,
                    localState.status.state,
                    localState.status.lastVerifiedAt,
                    localState.cachedBalance,
                    credential?.maskedLabel(),
                    if (ServiceType.isMultiAccount(service))
                        credentialRepository.accountsFor(service).size else 0,
                )
            }
            // filter and filterNot split the same list, so each service lands in exactly one of
            // rows or addable; other fields of the state are kept by copy. If two loads overlap,
            // the one that finishes last sets the lists.
            _uiState.update { state ->
                state.copy(
                    rows = rows.filter { it.isConfigured },
                    addable = rows.filterNot { it.isConfigured }.map { it.service },
                )
            }
        }
    }

    /** 删除某服务的本地凭证。 */
    fun delete(service: ServiceType) {
        viewModelScope.launch {
            // The removal completes before load runs, so the reload no longer sees the deleted
            // credential.
            credentialRepository.remove(service)
            _message.value = UiText.Resource(R.string.msg_credential_deleted)
            load()
        }
    }

    /** 测试连接：对该服务执行一次 [RefreshBalanceUseCase]，并反馈成败。 */
    fun test(service: ServiceType) {
        // Marked synchronously, before the coroutine starts, so the UI can show progress at once;
        // adding to a Set makes a repeated mark a no-op.
        _testing.update { it + service }
        viewModelScope.launch {
            val result = refreshBalanceUseCase(service)
            // Success formats the balance amount with its unit; failure nests the reason from
            // toReason as an argument of the failure text.
            val message = result.fold(
                onSuccess = { balance ->
                    UiText.Resource(
                        R.string.api_mgmt_test_success,
                        listOf(service.displayName, formatAmount(balance.amount), balance.unit),
                    )
                },
                onFailure = { error ->
                    UiText.Resource(R.string.api_mgmt_test_fail, listOf(service.displayName, error.toReason()))
                },
            )
            // Cleared before the message is posted and the rows are reloaded, so the progress
            // state ends whether the test passed or failed.
            _testing.update { it - service }
            _message.value = message
            // 刷新卡片以反映最新态。
            load()
        }
    }

    /** 清空一次性反馈。 */
    fun clearMessage() {
        // Setting null lets the same message text be posted again later and still be seen as a new
        // value.
        _message.value = null
    }

    /**
     * 凭证的脱敏展示标识（按形态取第一个非空字段）。只返回掩码，不返回凭证原文；
     * Sub2Api 例外，直接展示其 baseUrl。
     */
    private fun Credential.maskedLabel(): String? = when (this) {
        is Credential.ApiKeyCredential -> mask(key)
        is Credential.SessionCredential ->
            apiKey?.let(::mask)
                ?: token?.let(::mask)
                ?: authCookie?.let(::mask)
                ?: cookies.firstOrNull()?.let { mask("${it.name}=${it.value}") }
                ?: ollamaCookie?.let(::mask)
        is Credential.CodexCredential -> mask(accessToken)
        is Credential.WorkBuddyCredential -> mask(accessToken)
        is Credential.TraeCredential -> mask(jwt)
        is Credential.Sub2ApiCredential -> baseUrl
    }

    /** 掩码化敏感值：长度 ≤ 8 全遮，否则保留首尾各 4 位中间以 •••• 代替。 */
    private fun mask(value: String): String =
        if (value.length <= 8) "••••" else value.take(4) + "••••" + value.takeLast(4)

    /** 将错误映射为卡片内的简短人类可读原因。 */
    private fun Throwable.toReason(): UiText = when (this) {
        is RepositoryError.SessionExpired ->
            UiText.Resource(R.string.error_credential_session_expired)
        is RepositoryError.InvalidCredential ->
            UiText.Resource(R.string.api_mgmt_err_invalid)
        is RepositoryError.CredentialChanged ->
            UiText.Resource(R.string.api_mgmt_err_changed)
        is RepositoryError.RateLimited ->
            UiText.Resource(R.string.api_mgmt_err_ratelimited)
        is RepositoryError.Network ->
            UiText.Resource(R.string.api_mgmt_err_network)
        is RepositoryError.ServerError ->
            UiText.Resource(R.string.api_mgmt_err_server, listOf(code))
        is RepositoryError.ParseError ->
            UiText.Resource(R.string.api_mgmt_err_parse)
        else -> UiText.Resource(R.string.common_unknown)
    }
}
