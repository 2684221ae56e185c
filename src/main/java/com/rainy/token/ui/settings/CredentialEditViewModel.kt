/*
 * Keeps the whole edit form in one state flow that the screen collects. `load` resets that state
 * and fills it from storage; update methods copy single raw fields. Save methods trim and check
 * input, then do the work in `viewModelScope`. Types that can be tested are saved first and then
 * checked by `testAndRollback`, which restores or removes the earlier credential when the balance
 * refresh fails. `accountId` is shared with the persist extensions, which replace it with the id
 * returned by save, so later saves, deletes and account-info refreshes target that record.
 */
package com.rainy.token.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.domain.model.CookieEntry
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.components.formatAmount
import com.rainy.token.ui.dashboard.errorToUiText
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 凭证编辑：加载某服务（多账户服务为某账户）的凭证，按服务类型保存，能测试的类型先测试余额，
 * 失败时恢复原凭证。各分支的方法体在本包的 `internal fun CredentialEditViewModel.xxx()` 文件中。
 */
@HiltViewModel
class CredentialEditViewModel @Inject constructor(
    internal val credentialRepository: CredentialRepository,
    internal val refreshBalanceUseCaseProvider: Provider<RefreshBalanceUseCase>,
    internal val sub2ApiRepository: Sub2ApiRepository,
) : ViewModel() {
    /**
     * Internal so the extension functions that hold the per-type bodies can update it directly.
     */
    internal val _uiState = MutableStateFlow(CredentialEditUiState())
    val uiState: StateFlow<CredentialEditUiState> = _uiState.asStateFlow()

    /** 正在编辑的账户；多账户服务新建时为 null，保存后为生效的账户 id。 */
    internal var accountId: String? = null

    /** Sub2API 地址每次修改加一；站点信息返回时 generation 不同即丢弃。 */
    internal var sub2SiteGeneration = 0
    /**
     * Holds only the latest Sub2 site probe; it is cancelled by `load` and by each base URL edit.
     */
    private var sub2SiteJob: Job? = null

    /**
     * The id and the blank state are set before anything suspends, so old field values vanish at
     * once. The pending probe is cancelled so it cannot write into the new state.
     */
    fun load(type: ServiceType, accountId: String?) {
        this.accountId = accountId
        sub2SiteJob?.cancel()
        _uiState.value = CredentialEditUiState(
            service = type,
            accountId = accountId,
            isApiKeyService = type == ServiceType.DEEPSEEK,
            loginUrl = ServiceConfigProvider.get(type).loginUrl,
        )
        // `refreshAccountInfo` runs after the credential fields are filled, in the same coroutine.
        viewModelScope.launch {
            loadCredentialState(type)
            refreshAccountInfo()
        }
    }

    /** 按当前账户 id 重新取账户名与序号（保存可能刚建出新账户）。 */
    internal suspend fun refreshAccountInfo() {
        // Returns without any change if no service has been loaded yet.
        val type = _uiState.value.service ?: return
        val accounts = credentialRepository.accountsFor(type)
        // -1 when the id is null or not in the list; the label is then null and the index is
        // clamped to 0. For example, with accounts [a, b] and id "b", the index is 1 and b's label
        // is shown, while a null id gives no label and index 0.
        val index = accounts.indexOfFirst { it.id == accountId }
        _uiState.update {
            it.copy(
                accountId = accountId,
                accountLabel = accounts.getOrNull(index)?.label,
                accountIndex = index.coerceAtLeast(0),
            )
        }
    }

    /** 测试并保存：API Key、CommandCode Go、Ollama、OpenCode Go。 */
    fun testAndSave() {
        // The snapshot is taken before launching, so the coroutine uses the input as it was at
        // click time.
        val current = _uiState.value
        val type = current.service ?: return
        viewModelScope.launch {
            when (type) {
                ServiceType.COMMANDCODE_GO -> {
                    val trimmedKey = current.apiKey.trim()
                    // `showMessage` returns Unit, so this posts the error and ends the coroutine.
                    if (trimmedKey.isBlank()) return@launch showMessage(R.string.error_api_key_empty)
                    testAndSaveCommandCodeGo(current, type, trimmedKey)
                }
                ServiceType.OLLAMA -> {
                    val cookie = current.ollamaCookie.trim()
                    if (cookie.isBlank()) return@launch showMessage(R.string.error_cookie_empty)
                    // Looked up without an account id; the other fields of a stored session
                    // credential are reused, and any other kind is replaced by a new one.
                    val previous = credentialRepository.get(type)
                    val credential = ((previous as? Credential.SessionCredential) ?: Credential.SessionCredential(type)).copy(
                        ollamaCookie = cookie,
                        apiKey = current.triggerApiKey.trim().ifBlank { null },
                        lastVerifiedAt = System.currentTimeMillis(),
                    )
                    credentialRepository.save(credential)
                    // 没有原凭证时无可恢复，测试失败也保留新凭证
                    testAndRollback(type, ollamaProbe(previous ?: credential, type), ::balanceMessage, previous == null)
                }
                ServiceType.OPENCODE_GO -> {
                    val authCookie = current.authCookie.trim()
                    val workspaceId = current.workspaceId.trim()
                    // If either value is blank, one shared error is shown.
                    if (authCookie.isBlank() || workspaceId.isBlank()) {
                        return@launch showMessage(R.string.error_auth_cookie_workspace)
                    }
                    val previous = credentialRepository.get(type)
                    val credential = ((previous as? Credential.SessionCredential) ?: Credential.SessionCredential(type)).copy(
                        authCookie = authCookie,
                        workspaceId = workspaceId,
                        apiKey = current.triggerApiKey.trim().ifBlank { null },
                        lastVerifiedAt = System.currentTimeMillis(),
                    )
                    credentialRepository.save(credential)
                    // As with Ollama, rollback is skipped only when nothing was stored before.
                    testAndRollback(type, openCodeGoProbe(previous ?: credential, type), ::balanceMessage, previous == null)
                }
                else -> {
                    // Covers DeepSeek and any type not handled above.
                    val key = current.apiKey.trim()
                    if (key.isBlank()) return@launch showMessage(R.string.error_api_key_empty)
                    // Only a stored API-key credential counts as the original. Any other kind
                    // gives null, so a failed test removes the service's credential.
                    val existing = credentialRepository.get(type) as? Credential.ApiKeyCredential
                    credentialRepository.save(Credential.ApiKeyCredential(type, key, System.currentTimeMillis()))
                    // Rollback is never skipped here.
                    testAndRollback(type, { apiKeyOriginalAndRefresh(existing, type) }, ::balanceMessage, false)
                }
            }
        }
    }

    /**
     * 新凭证已保存后测试余额：成功显示 [onSuccess] 的文字；失败时恢复 [buildOriginal] 给出的原凭证
     * （原凭证为 null 则删除），[skipRollback] 为 true 时保留新凭证。
     */
    internal suspend fun testAndRollback(
        type: ServiceType,
        buildOriginal: suspend () -> Pair<Credential?, suspend () -> Result<ServiceBalance>>,
        onSuccess: (ServiceBalance) -> UiText,
        skipRollback: Boolean,
    ) {
        // `buildOriginal` runs after the new credential is saved; its second value performs the
        // balance refresh.
        val (original, refresh) = buildOriginal()
        // On success the new credential stays, so the delete button is shown.
        refresh().onSuccess { balance ->
            _uiState.update { it.copy(hasExisting = true, message = onSuccess(balance)) }
        }.onFailure { error ->
            val rollback = if (skipRollback) {
                // The new credential is kept, even though the test failed.
                R.string.error_rollback_skipped
            } else {
                // Restores the earlier credential or, with none, removes the service's credential
                // altogether.
                if (original != null) credentialRepository.save(original) else credentialRepository.remove(type)
                R.string.error_rollback_done
            }
            // `hasExisting` becomes false only when the credential was removed. The message nests
            // the error text and the rollback text inside one string.
            _uiState.update {
                it.copy(
                    hasExisting = skipRollback || original != null,
                    message = UiText.Resource(R.string.error_test_failed, listOf(errorToUiText(error), UiText.Resource(rollback))),
                )
            }
        }
    }

    /**
     * The amount is formatted and followed by the balance's unit.
     */
    private fun balanceMessage(balance: ServiceBalance): UiText =
        UiText.Resource(R.string.msg_connect_success_balance, listOf(formatAmount(balance.amount), balance.unit))

    /** "a=1; b=2" → 两个 [CookieEntry]；按第一个 '=' 切分，没有 '=' 的片段跳过。 */
    internal fun parseCookieString(input: String): List<CookieEntry> =
        input.split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            // `eq <= 0` drops parts with no '=' (-1) and parts with an empty name (0). The value
            // keeps any later '='; for example, "a=1; b=2=3; c" gives a="1" and b="2=3", and c is
            // dropped.
            if (eq <= 0) null else CookieEntry(part.substring(0, eq).trim(), part.substring(eq + 1).trim())
        }

    /**
     * Checked for blank before trimming, so input made only of spaces is also rejected.
     */
    fun saveCodexAuthJson() {
        val json = _uiState.value.codexAuthJson
        if (json.isBlank()) return showMessage(R.string.error_auth_json_empty)
        viewModelScope.launch { persistCodexAuthJson(json.trim()) }
    }

    /**
     * Unlike the other saves, a blank JWT returns with no message.
     */
    fun saveTraeCredential() {
        val state = _uiState.value
        val type = state.service ?: return
        val jwt = state.traeJwt.trim()
        if (jwt.isBlank()) return
        viewModelScope.launch { persistTraeCredential(type, jwt, state) }
    }

    /**
     * Both tokens must be non-blank after trimming.
     */
    fun saveWorkBuddyCredential() {
        val state = _uiState.value
        val type = state.service ?: return
        val access = state.workBuddyAccess.trim()
        val refresh = state.workBuddyRefresh.trim()
        if (access.isBlank() || refresh.isBlank()) return showMessage(R.string.error_workbuddy_tokens_required)
        viewModelScope.launch { persistWorkBuddyCredential(type, access, refresh) }
    }

    /**
     * There is no check here; the persist function checks the input and may return early.
     */
    fun saveSub2ApiCredential() {
        val state = _uiState.value
        val type = state.service ?: return
        viewModelScope.launch {
            persistSub2ApiCredential(
                type, state, state.sub2BaseUrl.trim(), state.sub2ApiKey.trim(), state.sub2Email.trim(), state.sub2Password,
            )
            // Runs even after a rejected save, and picks up the label and index of an account the
            // save has just created.
            refreshAccountInfo()
        }
    }

    /** 用邮箱、密码（和二次验证码）登录面板，取得的令牌在保存时写入凭证。 */
    fun loginSub2Panel() {
        // A snapshot of the inputs at click time.
        val state = _uiState.value
        // Set before launching, so the login button is disabled at once.
        _uiState.update { it.copy(sub2LoggingIn = true) }
        viewModelScope.launch {
            sub2ApiRepository.loginPanel(state.sub2BaseUrl.trim(), state.sub2Email.trim(), state.sub2Password, state.sub2Totp.trim())
                .onSuccess { token ->
                    _uiState.update {
                        // The token is kept until a Sub2 save writes it and clears it.
                        it.copy(sub2LoggingIn = false, sub2PanelToken = token, message = UiText.Resource(R.string.sub2_panel_login_done))
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // The exception's own message is preferred over the mapped error text.
                        it.copy(sub2LoggingIn = false, message = error.message?.let(UiText::Dynamic) ?: errorToUiText(error))
                    }
                }
        }
    }

    /**
     * Deletes the account currently being edited, or the service's credential when `accountId` is
     * null.
     */
    fun deleteCredential() {
        val type = _uiState.value.service ?: return
        viewModelScope.launch { deleteCredentialState(type, accountId) }
    }

    /**
     * Each keystroke bumps the generation and replaces the probe job. For example, typing "h" and
     * then "ht" gives generations 1 and 2, and probe 1 is cancelled.
     */
    fun updateSub2BaseUrl(value: String) {
        _uiState.update { it.copy(sub2BaseUrl = value) }
        val generation = ++sub2SiteGeneration
        sub2SiteJob?.cancel()
        sub2SiteJob = viewModelScope.launch { applySub2BaseUrl(value, generation) }
    }

    /**
     * The update methods store raw text; trimming happens only when saving.
     */
    fun updateApiKey(value: String) = _uiState.update { it.copy(apiKey = value) }
    fun updateCookieInput(value: String) = _uiState.update { it.copy(cookieInput = value) }
    fun updateAuthCookie(value: String) = _uiState.update { it.copy(authCookie = value) }
    fun updateWorkspaceId(value: String) = _uiState.update { it.copy(workspaceId = value) }
    fun updateCodexAuthJson(value: String) = _uiState.update { it.copy(codexAuthJson = value) }
    fun updateOllamaCookie(value: String) = _uiState.update { it.copy(ollamaCookie = value) }
    fun updateTriggerApiKey(value: String) = _uiState.update { it.copy(triggerApiKey = value) }
    fun updateTraeJwt(value: String) = _uiState.update { it.copy(traeJwt = value) }
    fun updateTraeRegion(value: String) = _uiState.update { it.copy(traeRegion = value) }
    fun updateTraeCheckinDeviceId(value: String) = _uiState.update { it.copy(traeCheckinDeviceId = value) }
    fun updateWorkBuddyAccess(value: String) = _uiState.update { it.copy(workBuddyAccess = value) }
    fun updateWorkBuddyRefresh(value: String) = _uiState.update { it.copy(workBuddyRefresh = value) }
    fun updateSub2Email(value: String) = _uiState.update { it.copy(sub2Email = value) }
    fun updateSub2Password(value: String) = _uiState.update { it.copy(sub2Password = value) }
    fun updateSub2ApiKey(value: String) = _uiState.update { it.copy(sub2ApiKey = value) }
    fun updateSub2Totp(value: String) = _uiState.update { it.copy(sub2Totp = value) }
    fun updateSub2LoginMode(value: String) = _uiState.update { it.copy(sub2LoginMode = value) }

    /**
     * Called by the screen after the snackbar closes, so an equal message can be shown again.
     */
    fun consumeMessage() = _uiState.update { it.copy(message = null) }

    /**
     * Updates the state synchronously and can be used as a `return` value from Unit functions.
     */
    private fun showMessage(id: Int) = _uiState.update { it.copy(message = UiText.Resource(id)) }
}
