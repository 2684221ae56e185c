/*
 * Renders the credential form for one service from the view model's `uiState`, and sends every
 * edit and button press back to the view model's update, save, login or delete methods. The view
 * model is reloaded when the service, the navigation account id or an account id written back by
 * web login changes. Each one-shot message is shown in a snackbar and then cleared. The service
 * type picks both the title and hint strings and the block of inputs shown. Moving to web login,
 * Codex OAuth or back is left to the callbacks, and a private helper draws every input as a
 * full-width outlined field.
 */
package com.rainy.token.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.webview.backIconLambda
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 一个服务（多账户服务为一个账户）的凭证表单：各类型的输入项、测试并保存、删除，以及网页登录 /
 * Codex OAuth 入口。网页登录成功后，导航把生效的账户 id 以 "login_account_id" 写回本页的
 * savedStateHandle，本页据此重新加载（新账户由此得到 id）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CredentialEditScreen(
    serviceType: ServiceType,
    accountId: String?,
    onNavigateBack: () -> Unit,
    onNavigateToWebViewLogin: (ServiceType, String?) -> Unit,
    onNavigateToOAuthLogin: (ServiceType) -> Unit,
    onNavigateToCodexOAuth: () -> Unit,
    viewModel: CredentialEditViewModel = hiltViewModel(),
) {
    // `collectAsState` recomposes on each state update, so text passed to an update method comes
    // back here as the field's new value.
    val state by viewModel.uiState.collectAsState()
    // The handle exists only when the current `ViewModelStoreOwner` is a navigation back stack
    // entry; in any other host it is null and the web-login write-back is never seen.
    val savedStateHandle = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.savedStateHandle
    // Keyed on the handle so the flow is built once per handle; with no handle, a flow fixed at
    // null is used, so `loginAccountId` stays null.
    val loginAccountId by remember(savedStateHandle) {
        savedStateHandle?.getStateFlow<String?>("login_account_id", null) ?: MutableStateFlow(null)
    }.collectAsState()
    // The effect reruns when any key changes, and `load` resets the whole form, so unsaved input
    // is dropped on each rerun. The id is chosen in order: the written-back id, then the id the
    // view model already holds, then the navigation argument. For example, with argument null and
    // a save that has set the view model's id, that saved id is used.
    LaunchedEffect(serviceType, accountId, loginAccountId) {
        // 回到本页时也重新加载，显示网页登录刚保存的凭证；已保存出的账户 id 优先于导航参数
        viewModel.load(serviceType, loginAccountId ?: viewModel.accountId ?: accountId)
    }
    // Kept so `UiText` can be turned into a string inside the coroutine, where composition locals
    // cannot be read.
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // `showSnackbar` suspends until the snackbar goes away, and only then is the message consumed.
    // A new message restarts the effect and cancels the wait, so the old message is never consumed
    // separately. Clearing to null lets an equal message trigger the effect again.
    LaunchedEffect(state.message) {
        state.message?.let {
            snackbarHostState.showSnackbar(it.asString(context))
            viewModel.consumeMessage()
        }
    }
    // This `when` is an expression, so it must cover every `ServiceType`; a new type needs a title
    // and hint pair here before it compiles.
    val (titleRes, hintRes) = when (serviceType) {
        ServiceType.DEEPSEEK -> R.string.api_key_form_title to R.string.api_key_form_hint
        ServiceType.OPENCODE_GO -> R.string.credential_title_opencode_go to R.string.credential_hint_opencode_go
        ServiceType.COMMANDCODE_GO -> R.string.credential_title_ccgo to R.string.credential_hint_ccgo
        ServiceType.CODEX -> R.string.credential_title_codex to R.string.credential_hint_codex
        ServiceType.OLLAMA -> R.string.credential_title_ollama to R.string.credential_hint_ollama
        ServiceType.TRAE -> R.string.credential_title_trae to R.string.credential_hint_trae
        ServiceType.WORKBUDDY -> R.string.credential_title_workbuddy to R.string.credential_hint_workbuddy
        ServiceType.SUB2API -> R.string.credential_title_sub2api to R.string.credential_hint_sub2api
    }
    // The account label is appended only when it is not null; for example, title "X" and label
    // "work" show "X · work".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(titleRes) + state.accountLabel?.let { " · $it" }.orEmpty()) },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = backIconLambda) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The service-specific hint sits above the inputs for every type.
            Text(stringResource(hintRes))
            when (serviceType) {
                // Only a key is needed; `testAndSave` sends this type to its API-key branch, which
                // saves, tests the balance and rolls back on failure.
                ServiceType.DEEPSEEK -> {
                    CredentialField(state.apiKey, viewModel::updateApiKey, R.string.field_api_key)
                    Button(onClick = viewModel::testAndSave) { Text(stringResource(R.string.action_test_and_save)) }
                }
                // The session cookie field is optional; `testAndSave` rejects only a blank key for
                // this type.
                ServiceType.COMMANDCODE_GO -> {
                    CredentialField(state.apiKey, viewModel::updateApiKey, R.string.field_api_key)
                    CredentialField(state.cookieInput, viewModel::updateCookieInput, R.string.field_session_cookie_optional)
                    Button(onClick = viewModel::testAndSave) { Text(stringResource(R.string.action_test_and_save)) }
                }
                // A blank trigger key is saved as null; a blank cookie stops the save with an
                // error message.
                ServiceType.OLLAMA -> {
                    CredentialField(state.ollamaCookie, viewModel::updateOllamaCookie, R.string.field_cookie_string)
                    CredentialField(state.triggerApiKey, viewModel::updateTriggerApiKey, R.string.hint_ollama_trigger_key)
                    Button(onClick = viewModel::testAndSave) { Text(stringResource(R.string.action_test_and_save)) }
                }
                // Both the auth cookie and the workspace id must be non-blank after trimming, or
                // `testAndSave` shows an error and saves nothing.
                ServiceType.OPENCODE_GO -> {
                    CredentialField(state.authCookie, viewModel::updateAuthCookie, R.string.field_auth_cookie_value)
                    CredentialField(state.workspaceId, viewModel::updateWorkspaceId, R.string.field_workspace_id)
                    CredentialField(state.triggerApiKey, viewModel::updateTriggerApiKey, R.string.hint_opencode_trigger_key)
                    Button(onClick = viewModel::testAndSave) { Text(stringResource(R.string.action_test_and_save)) }
                }
                // The auth.json field is multi-line, with at least six lines, and is saved without
                // a balance test; OAuth login is offered as an alternative.
                ServiceType.CODEX -> {
                    CredentialField(state.codexAuthJson, viewModel::updateCodexAuthJson, R.string.field_auth_json, singleLine = false)
                    Button(onClick = viewModel::saveCodexAuthJson) { Text(stringResource(R.string.credential_import_save)) }
                    OutlinedButton(onClick = onNavigateToCodexOAuth) { Text(stringResource(R.string.action_oauth_login)) }
                }
                // Trae is saved directly, with no balance test.
                ServiceType.TRAE -> {
                    CredentialField(state.traeJwt, viewModel::updateTraeJwt, R.string.field_trae_jwt)
                    Text(stringResource(R.string.field_trae_region))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The CN chip is selected for every region value except exactly "INTL", so
                        // exactly one chip is selected at a time.
                        FilterChip(state.traeRegion != "INTL", { viewModel.updateTraeRegion("CN") }, { Text(stringResource(R.string.option_region_cn)) })
                        FilterChip(state.traeRegion == "INTL", { viewModel.updateTraeRegion("INTL") }, { Text(stringResource(R.string.option_region_intl)) })
                    }
                    CredentialField(state.traeCheckinDeviceId, viewModel::updateTraeCheckinDeviceId, R.string.field_trae_checkin_device_id)
                    Text(stringResource(R.string.field_trae_checkin_device_hint))
                    // The button is disabled while the JWT is blank. A JWT of only spaces enables
                    // it, but the view model trims the JWT and then returns without saving or
                    // showing a message.
                    Button(onClick = viewModel::saveTraeCredential, enabled = state.traeJwt.isNotBlank()) {
                        Text(stringResource(R.string.credential_save))
                    }
                }
                // Both tokens are needed; the view model shows an error if either is blank after
                // trimming.
                ServiceType.WORKBUDDY -> {
                    CredentialField(state.workBuddyAccess, viewModel::updateWorkBuddyAccess, R.string.field_workbuddy_access)
                    CredentialField(state.workBuddyRefresh, viewModel::updateWorkBuddyRefresh, R.string.field_workbuddy_refresh)
                    Button(onClick = viewModel::saveWorkBuddyCredential) { Text(stringResource(R.string.credential_save)) }
                }
                // Each base URL edit starts a new site probe in the view model. The probing text
                // shows while it runs, then the site name if one was found.
                ServiceType.SUB2API -> {
                    CredentialField(state.sub2BaseUrl, viewModel::updateSub2BaseUrl, R.string.field_sub2_base_url)
                    if (state.sub2SiteLoading) Text(stringResource(R.string.sub2_site_probing)) else state.sub2SiteName?.let { Text(it) }
                    // Any mode other than "apikey" shows the account inputs, even when neither
                    // chip is selected.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(state.sub2LoginMode == "account", { viewModel.updateSub2LoginMode("account") }, { Text(stringResource(R.string.sub2_mode_account)) })
                        FilterChip(state.sub2LoginMode == "apikey", { viewModel.updateSub2LoginMode("apikey") }, { Text(stringResource(R.string.sub2_mode_apikey)) })
                    }
                    if (state.sub2LoginMode == "apikey") {
                        CredentialField(state.sub2ApiKey, viewModel::updateSub2ApiKey, R.string.field_sub2_api_key)
                    } else {
                        CredentialField(state.sub2Email, viewModel::updateSub2Email, R.string.field_sub2_email)
                        CredentialField(state.sub2Password, viewModel::updateSub2Password, R.string.field_sub2_password, password = true)
                        CredentialField(state.sub2Totp, viewModel::updateSub2Totp, R.string.sub2_field_totp)
                        // Disabled while a login is running, so a second login cannot start. The
                        // token it returns is kept in state and written only when Save is pressed.
                        OutlinedButton(onClick = viewModel::loginSub2Panel, enabled = !state.sub2LoggingIn) {
                            Text(stringResource(if (state.sub2LoggingIn) R.string.sub2_panel_logining else R.string.sub2_panel_login))
                        }
                    }
                    // One Save serves both modes; the save accepts an API key, an email with a
                    // password, or a panel token, together with a base URL.
                    Button(onClick = viewModel::saveSub2ApiCredential) { Text(stringResource(R.string.credential_save)) }
                }
            }
            // In-app web login is offered for every type except DeepSeek and Codex. `accountId` is
            // read at click time, so an id set by an earlier save is passed, or null for a new
            // account.
            if (serviceType != ServiceType.DEEPSEEK && serviceType != ServiceType.CODEX) {
                OutlinedButton(onClick = { onNavigateToWebViewLogin(serviceType, viewModel.accountId) }) {
                    Text(stringResource(R.string.action_login_in_app))
                }
            }
            // Delete appears only once a credential is known to be stored.
            if (state.hasExisting) {
                // 第一次点击只是确认，第二次才删除
                var armed by remember { mutableStateOf(false) }
                TextButton(onClick = { if (armed) viewModel.deleteCredential() else armed = true }) {
                    Text(stringResource(if (armed) R.string.action_delete_confirmed else R.string.action_delete))
                }
            }
        }
    }
}

/**
 * `singleLine` also sets the minimum height, one line or six. `password` masks the text and is
 * used only for the Sub2 password.
 */
@Composable
private fun CredentialField(
    value: String,
    onValueChange: (String) -> Unit,
    labelRes: Int,
    singleLine: Boolean = true,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(labelRes)) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 6,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
