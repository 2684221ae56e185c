/*
 * Runs a login in an embedded WebView for several services and turns what the page yields into a
 * saved credential. bind() resets the shared uiState and branches on ServiceType. OPENCODE_GO and
 * the default branch wait for onPageFinished to read cookies. TRAE waits for onTraeCallback to
 * deliver query parameters. WORKBUDDY fetches a state value and polls a token endpoint in
 * workBuddyPollingJob. SUB2API can also accept onLocalStorageProbed results, which must carry
 * probeNonce and come from a host in trustedHosts. bind() must run first: onTraeCallback,
 * confirmLoginManually, onLocalStorageProbed and saveSession return early while service is null.
 * Most entry points also stop once loginSucceeded is set.
 */
package com.rainy.token.ui.webview

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.RainyTokenApplication
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.WebViewSessionSaver
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceConfig
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Keys of the object reported by the probe script. */
private const val SUB2_AUTH_TOKEN_KEY = "auth_token"
private const val SUB2_EMAIL_KEY = "email"
private const val SUB2_ICON_KEY = "site_icon"
private const val SUB2_ORIGIN_KEY = "origin"
/**
 * The nonce key carries probeNonce back from the page, so onLocalStorageProbed can drop results
 * from scripts that were not built by probeScript.
 */
private const val SUB2_NONCE_KEY = "nonce"

/**
 * Builds JS that reads the auth token and user email from localStorage, the
 * site icon and the page origin, tags the result with [nonce] and reports it
 * as JSON via `AndroidBridge.onProbe`. Errors inside the page are swallowed.
 */
fun buildProbeScript(nonce: String): String = """
(function () {
  try {
    var out = {};
    var t = window.localStorage.getItem('$SUB2_AUTH_TOKEN_KEY');
    if (t) out.$SUB2_AUTH_TOKEN_KEY = t;
    var u = window.localStorage.getItem('auth_user');
    if (u) {
      try { out.$SUB2_EMAIL_KEY = (JSON.parse(u) || {}).email || ''; } catch (e) {}
    }
    var icon = document.querySelector('link[rel~="icon"]');
    if (icon && icon.href) out.$SUB2_ICON_KEY = icon.href;
    out.$SUB2_ORIGIN_KEY = window.location.origin;
    out.$SUB2_NONCE_KEY = '$nonce';
    if (window.AndroidBridge && window.AndroidBridge.onProbe) {
      window.AndroidBridge.onProbe(JSON.stringify(out));
    }
  } catch (e) {}
})();
"""

/** Captures the workspace id from paths of the form `/workspace/<id>/go`. */
internal val OPENCODE_WORKSPACE_REGEX: Regex = Regex("""/workspace/([^/?#]+)/go""")

/**
 * WebView 登录页的 ViewModel：按服务构建登录 URL，从 Cookie、localStorage 探测结果或授权回调中
 * 捕获凭据并保存。
 *
 * 设计要点：
 * - StateFlow<WebViewLoginUiState> 记录当前登录 URL、可信主机、 是否显示"我已登录"回退提示，以及是否已保存凭据。
 * - onPageFinished(url) 根据 URL 是否仍处于登录相关路径来判断是否已登录。
 * - confirmLoginManually() 是 "手动确认" 动作，当无法仅通过 URL 检测登录时使用。
 */
@HiltViewModel
class WebViewLoginViewModel
/**
 * Hilt supplies the dependencies. sessionSaver stores cookie-based and panel sessions,
 * credentialRepository stores and looks up token credentials, and okHttpClient is used only for
 * the WORKBUDDY requests.
 */
@Inject
constructor(
        private val sessionSaver: WebViewSessionSaver,
        private val credentialRepository: CredentialRepository,
        private val okHttpClient: OkHttpClient
) : ViewModel() {

    // Every write goes through update, so coroutines finishing in any order each copy the latest
    // value instead of overwriting one another's fields.
    private val _uiState = MutableStateFlow(WebViewLoginUiState())
    val uiState: StateFlow<WebViewLoginUiState> = _uiState.asStateFlow()

    // Holds the token poll started by bindWorkBuddy so that bind() and onCleared() can cancel it.
    // It is null until a poll starts and again after bind() cancels it.
    private var workBuddyPollingJob: Job? = null

    // Set by each bind() call and used as the target account for the TRAE and WORKBUDDY repository
    // saves, the SUB2API credential lookup and the panel-session save.
    private var accountId: String? = null

    /**
     * 一次性 nonce，每个 ViewModel 实例生成一次，嵌入 [probeScript] 中， 用于校验 localStorage 探测结果
     * 确实来自本应用注入的脚本。
     */
    private val probeNonce: String = UUID.randomUUID().toString().replace("-", "")

    /**
     * 选择要登录的服务。 取消进行中的 WorkBuddy 轮询，重置 UI 状态， 并按服务设置登录 URL / 可信主机。
     *
     * - [service] 要登录的服务（例如 SUB2API / TRAE）。 -
     * [configuredBaseUrl]（可为空）是已有凭据的基础 URL。 -
     * [accountId] 表示这是补充/重新登录动作；保存时我们会原地 覆盖，而不是创建新的凭据条目。
     */
    fun bind(
            service: ServiceType,
            configuredBaseUrl: String? = null,
            accountId: String? = null
    ) {
        // Cancelling first stops a poll from an earlier WORKBUDDY bind from saving a credential or
        // posting a timeout error after the service has changed.
        workBuddyPollingJob?.cancel()
        workBuddyPollingJob = null
        // Blank ids count as absent. For example, "  " is stored as null.
        this.accountId = accountId?.takeIf { it.isNotBlank() }
        // Fetched for every service, but only the default branch reads config.
        val config = ServiceConfigProvider.get(service)
        // Clears the results of any earlier bind. trustedHosts, savedSession and loginAccountId
        // keep their old values here, and only OPENCODE_GO and the default branch replace
        // trustedHosts.
        _uiState.update {
            it.copy(
                    service = service,
                    loginUrl = "",
                    loginSucceeded = false,
                    pendingManualConfirm = false,
                    error = null
            )
        }

        // Any service not listed here, including SUB2API, takes the configurable default path.
        when (service) {
            ServiceType.TRAE -> bindTrae()
            ServiceType.WORKBUDDY -> bindWorkBuddy()
            ServiceType.OPENCODE_GO -> bindOpenCodeGo()
            else -> bindSub2Api(service, config, configuredBaseUrl)
        }
    }

    // Uses a fixed login page and host. The actual save happens later, in trySaveOpenCodeSession,
    // when a workspace URL finishes loading.
    private fun bindOpenCodeGo() {
        _uiState.update {
            it.copy(
                    loginUrl = "https://opencode.ai/auth",
                    trustedHosts = setOf("opencode.ai")
            )
        }
    }

    /**
     * 页面 URL 包含 workspace ID 时（用户成功登录后 opencode.ai 会跳转 到此 URL）保存会话。
     * 从 URL 提取 workspace ID，从 CookieManager 读取 auth Cookie，直接保存，
     * 无需 JS。返回 true 表示已消费（已拦截），调用方应 return。
     */
    private fun trySaveOpenCodeSession(url: String): Boolean {
        // For example, a path /workspace/abc/go yields "abc". A URL without this pattern returns
        // false, so onPageFinished falls back to its URL keyword check.
        val workspaceId = OPENCODE_WORKSPACE_REGEX.find(url)?.groupValues?.get(1) ?: return false
        // Cookies are read for this exact URL. Without a cookie string the page is not treated as
        // consumed.
        val cookieStr = CookieManager.getInstance().getCookie(url) ?: return false
        // Splits a string like "a=1; auth=xyz" into pairs, cutting each only at the first '=' so
        // that values containing '=' stay whole. It keeps the first non-blank value of a cookie
        // named exactly auth, here "xyz".
        val authCookieValue = cookieStr.split(";").mapNotNull { raw ->
            val parts = raw.trim().split("=", limit = 2)
            if (parts.size == 2 && parts[0] == "auth") parts[1].trim() else null
        }.firstOrNull { it.isNotBlank() } ?: return false
        // true is returned before the save finishes. A null save result leaves the state unchanged
        // and shows no error.
        viewModelScope.launch {
            val saved = sessionSaver.saveOpenCodeGoSession(authCookieValue, workspaceId)
            if (saved != null) {
                _uiState.update {
                    it.copy(loginSucceeded = true, savedSession = saved, pendingManualConfirm = false, error = null)
                }
            }
        }
        return true
    }

    /** 构建 Trae 登录 URL，包含持久化的 device_id。 */
    private fun bindTrae() {
        // Produces 16 hex characters from 8 random bytes via randomHex. It is new on every bind.
        val loginTraceId = randomHex(16)
        // Produces 32 hex characters and is regenerated on every bind, unlike the device id below,
        // which is persisted.
        val machineId = randomHex(32)
        // Reusing the persisted id puts the same device id in every login URL and later in the
        // saved TraeCredential.
        val deviceId = traeDeviceId()
        // This is the redirect target the authorization page is told to use. onTraeCallback
        // handles the resulting URL, because onPageFinished ignores this service.
        val callbackUrl = "http://127.0.0.1:18080/authorize"
        // Parameters are joined as-is. Only the callback URL is percent-encoded, since the random
        // values are plain hex or digits.
        val loginUrl =
                buildString {
                    append("https://www.trae.cn/authorization?")
                    append("login_version=1&auth_from=solo&login_channel=native_ide&")
                    append("auth_type=local&client_id=YOUR_TRAE_CLIENT_ID&redirect=0&")
                    append("login_trace_id=$loginTraceId&")
                    append("auth_callback_url=${URLEncoder.encode(callbackUrl, "UTF-8")}&")
                    append("machine_id=$machineId&")
                    append("device_id=$deviceId&")
                    append("x_device_id=$deviceId&")
                    append("x_machine_id=$machineId&")
                    append("x_device_brand=PC&x_device_type=PC&")
                    append("x_os_version=1.0&x_app_version=0.1.43&")
                    append("x_app_type=stable&plugin_version=2.3.62834")
                }
        // Logs only the URL length and the first six characters of the device id, never the full
        // URL.
        DebugLog.i(
                "TraeLogin",
                "bindTrae: 授权URL已生成 len=${loginUrl.length} deviceId持久化=${deviceId.take(6)}…"
        )
        _uiState.update { it.copy(loginUrl = loginUrl) }
    }

    /** 读取持久化的 device_id，不存在时生成并持久化。 */
    private fun traeDeviceId(): String {
        // A separate private preferences file keeps the id across ViewModel instances and app
        // restarts.
        val prefs =
                RainyTokenApplication.appContext
                        .getSharedPreferences("trae_login", Context.MODE_PRIVATE)
        val existing = prefs.getString("device_id", null)
        if (!existing.isNullOrBlank()) return existing
        // Produces 19 independent decimal digits, so a leading zero is possible.
        val newId = randomDigits(19)
        // apply() writes asynchronously, and the new id is returned at once either way.
        prefs.edit().putString("device_id", newId).apply()
        return newId
    }

    /**
     * Trae 授权完成回调入口。
     * 从 URL 查询参数提取 userJwt 和 userInfo，构造 TraeCredential。
     */
    fun onTraeCallback(url: String) {
        // The callback is ignored unless the service is bound to TRAE and no login has succeeded
        // yet, so callbacks arriving after a success are dropped.
        val service = _uiState.value.service ?: return
        if (service != ServiceType.TRAE) return
        if (_uiState.value.loginSucceeded) return
        // toHttpUrlOrNull parses only http and https URLs. Anything else is logged and dropped.
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            DebugLog.w("TraeLogin", "onTraeCallback: URL 解析失败")
            return
        }

        // Only parameter names are logged, never their values.
        DebugLog.i(
                "TraeLogin",
                "onTraeCallback: 收到回调，参数=${httpUrl.queryParameterNames}"
        )

        // userJwt 参数名可能是 camelCase（userJwt）或 snake_case（user_jwt）
        val userJwtRaw = httpUrl.queryParameter("userJwt")
                ?: httpUrl.queryParameter("user_jwt")
                ?: run {
                    DebugLog.w(
                            "TraeLogin",
                            "onTraeCallback: 无 userJwt/user_jwt 参数"
                    )
                    return
                }
        // userJwt must be the text of a JSON object. Non-JSON, or a bare JSON string or number,
        // throws here and ends the callback.
        val userJwtJson =
                try {
                    Json.parseToJsonElement(userJwtRaw).jsonObject
                } catch (e: Exception) {
                    DebugLog.w(
                            "TraeLogin",
                            "onTraeCallback: userJwt JSON 解析失败: ${e.message}"
                    )
                    return
                }
        // Token must be present and non-blank. A JSON null becomes null through contentOrNull and
        // ends the callback.
        val token =
                userJwtJson["Token"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                        ?: run {
                            DebugLog.w(
                                    "TraeLogin",
                                    "onTraeCallback: 收到回调但 userJwt 无 Token（userJwtKeys=${userJwtJson.keys}）"
                            )
                            return
                        }
        DebugLog.i("TraeLogin", "onTraeCallback: userJwt 解析成功 token非空=${token.isNotBlank()}")
        // deviceId 和 countryCode 不从 URL 提取——App 侧已生成持久化 device_id
        val deviceId = traeDeviceId()

        // 可选 userInfo
        val userId =
                httpUrl
                        .queryParameter("userInfo")
                        ?.let {
                            // Tries userId, user_id, id and accountId in that order and takes the
                            // first present. A missing userInfo or any parse failure just leaves
                            // userId null, because it is optional.
                            runCatching {
                                        val obj = Json.parseToJsonElement(it).jsonObject
                                        obj["userId"]?.jsonPrimitive?.contentOrNull
                                                ?: obj["user_id"]?.jsonPrimitive?.contentOrNull
                                                        ?: obj["id"]?.jsonPrimitive?.contentOrNull
                                                        ?: obj["accountId"]?.jsonPrimitive?.contentOrNull
                                    }
                                    .getOrNull()
                        }
        DebugLog.i("TraeLogin", "onTraeCallback: userId=${if (userId.isNullOrBlank()) "null" else "ok"}")

        // The region is fixed to CN, and the device id is the persisted one rather than a value
        // from the callback.
        viewModelScope.launch {
            val credential =
                    Credential.TraeCredential(
                            service = ServiceType.TRAE,
                            jwt = token,
                            region = "CN",
                            deviceId = deviceId,
                            userId = userId?.takeIf { it.isNotBlank() }
                    )
            // The repository returns the id it actually used. A blank or null id is stored in the
            // state as null.
            val effectiveId = credentialRepository.save(credential, accountId)
            _uiState.update {
                it.copy(loginSucceeded = true, pendingManualConfirm = false, error = null,
                        loginAccountId = effectiveId.takeIf { id -> !id.isNullOrBlank() })
            }
            DebugLog.i("TraeLogin", "onTraeCallback: 凭据已保存，登录完成")
        }
    }

    /**
     * 向 WorkBuddy 请求登录 state 和授权 URL，加载授权页，并开始轮询 token。
     */
    private fun bindWorkBuddy() {
        // Works in two steps: ask for a state value and an authorization URL, show that URL, then
        // poll for the token with the state in a separate job.
        viewModelScope.launch {
            try {
                val request = Request.Builder()
                        .url("https://copilot.tencent.com/v2/plugin/auth/state?platform=CLI")
                        .addHeader("User-Agent", "CLI/2.63.2 CodeBuddy/2.63.2")
                        .addHeader("Content-Type", "application/json")
                        .post("{}".toRequestBody("application/json".toMediaType()))
                        .build()
                // The request runs off the main thread, and only the body text and the success
                // flag leave the IO block.
                val (body, ok) = withContext(Dispatchers.IO) {
                    val resp = okHttpClient.newCall(request).execute()
                    val b = resp.body?.string().orEmpty()
                    b to resp.isSuccessful
                }
                // Non-2xx responses, empty bodies, JSON errors and missing fields all end in the
                // same generic network error through the catch below.
                if (!ok || body.isBlank()) throw Exception("auth/state failed")
                // Expects the body to be an object whose data object holds state and either
                // authUrl or authURL.
                val data = Json.parseToJsonElement(body).jsonObject["data"]?.jsonObject
                val state = data?.get("state")?.jsonPrimitive?.contentOrNull
                val authUrl = data?.get("authUrl")?.jsonPrimitive?.contentOrNull
                        ?: data?.get("authURL")?.jsonPrimitive?.contentOrNull
                if (state.isNullOrBlank() || authUrl.isNullOrBlank()) throw Exception("missing state/authUrl")
                // loginUrl is set before polling starts, so the page loads while the poll runs.
                _uiState.update { it.copy(loginUrl = authUrl) }

                // 启动 poll token 协程
                workBuddyPollingJob = viewModelScope.launch { pollWorkBuddyToken(state) }
            } catch (_: Exception) {
                _uiState.update { it.copy(error = UiText.Resource(R.string.error_network_generic)) }
            }
        }
    }

    // Polls every two seconds for up to 120 seconds of wall-clock time. With fast responses that
    // is about 60 attempts, fewer when requests are slow.
    private suspend fun pollWorkBuddyToken(state: String) {
        val timeoutMs = 120_000L
        val startTime = System.currentTimeMillis()
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // Stops without changing the state once any path has marked the login as succeeded.
            if (_uiState.value.loginSucceeded) return
            try {
                val pollRequest = Request.Builder()
                        .url("https://copilot.tencent.com/v2/plugin/auth/token?state=$state")
                        .addHeader("User-Agent", "CLI/2.63.2 CodeBuddy/2.63.2")
                        .get()
                        .build()
                val body = withContext(Dispatchers.IO) {
                    val resp = okHttpClient.newCall(pollRequest).execute()
                    val b = resp.body?.string().orEmpty()
                    // The HTTP status is not checked. Only the JSON code field decides whether a
                    // token is ready.
                    resp.close()
                    b
                }
                val root = Json.parseToJsonElement(body).jsonObject
                // A missing or non-integer code becomes -1 and, like any non-zero code, means keep
                // polling.
                val code = root["code"]?.jsonPrimitive?.intOrNull ?: -1
                if (code == 0) {
                    val data = root["data"]?.jsonObject
                    val at = data?.get("accessToken")?.jsonPrimitive?.contentOrNull
                            ?: data?.get("access_token")?.jsonPrimitive?.contentOrNull
                    val rt = data?.get("refreshToken")?.jsonPrimitive?.contentOrNull
                            ?: data?.get("refresh_token")?.jsonPrimitive?.contentOrNull
                    // The expiry is in seconds and defaults to 7200. For example, 7200 gives an
                    // expiresAt two hours after now, in milliseconds.
                    val exp = data?.get("expiresIn")?.jsonPrimitive?.longOrNull
                            ?: data?.get("expires_in")?.jsonPrimitive?.longOrNull ?: 7200L
                    // A code of 0 without an access token does not fail the login, and polling
                    // simply continues.
                    if (!at.isNullOrBlank()) {
                        // exp is a Long, so 1000 * exp is computed in Long arithmetic.
                        val expiresAt = System.currentTimeMillis() + 1000 * exp
                        val credential =
                                Credential.WorkBuddyCredential(
                                        service = ServiceType.WORKBUDDY,
                                        accessToken = at,
                                        refreshToken = rt ?: "",
                                        expiresAt = expiresAt
                                )
                        // A missing refresh token is stored as an empty string in the credential
                        // above.
                        val effectiveId = credentialRepository.save(credential, accountId)
                        _uiState.update {
                            it.copy(
                                    loginSucceeded = true,
                                    pendingManualConfirm = false,
                                    error = null,
                                    loginAccountId = effectiveId.takeIf { id -> !id.isNullOrBlank() }
                            )
                        }
                        return
                    }
                }
            } catch (_: Exception) { /* 继续轮询 */}
            // Network failures and malformed JSON are swallowed by the catch above, so they fall
            // through to this delay and another attempt.
            delay(2000)
        }
        // Reached only when the time limit passes without a successful save. Only the error field
        // changes.
        _uiState.update { it.copy(error = UiText.Resource(R.string.error_login_timeout)) }
    }

    /**
     * 其余服务（如 SUB2API）：加载配置的登录页，并由基础 URL 与登录 URL 的主机组成可信主机白名单。
     */
    private fun bindSub2Api(
            service: ServiceType,
            config: ServiceConfig,
            configuredBaseUrl: String?
    ) {
        // The login page is shown at once while trustedHosts is emptied, so probes are rejected
        // until the coroutine below fills the allow-list.
        _uiState.update {
            it.copy(service = service, loginUrl = config.loginUrl, trustedHosts = emptySet())
        }
        // A passed base URL wins. Otherwise a stored Sub2ApiCredential for this account supplies
        // one, and any other credential type gives null.
        viewModelScope.launch {
            // 解析 SUB2API 的基础 URL。
            val baseUrl =
                    configuredBaseUrl
                            ?: (credentialRepository.get(service, accountId) as? Credential.Sub2ApiCredential)
                                    ?.baseUrl
            // Stores host names only, without scheme, port or path. A base URL and a login URL on
            // two different hosts give a set of both names, and unparseable URLs add nothing.
            val trusted = mutableSetOf<String>()
            baseUrl?.toHttpUrlOrNull()?.host?.let { trusted += it }
            config.loginUrl.toHttpUrlOrNull()?.host?.let { trusted += it }
            _uiState.update {
                // A blank configured login URL falls back to the base URL, and to an empty string
                // when that is also missing.
                it.copy(loginUrl = config.loginUrl.ifBlank { baseUrl ?: "" }, trustedHosts = trusted)
            }
        }
    }

    /**
     * WebViewClient 每次导航完成后都会调用此方法。 URL 不再包含登录相关路径（/auth、/login、
     * /signin、/oauth）时视为已登录并捕获 Cookie，否则显示手动确认提示。
     */
    fun onPageFinished(url: String) {
        // This snapshot is read once for the success check, while the service checks below read
        // the live value.
        val state = _uiState.value
        if (state.loginSucceeded) return
        // OPENCODE_GO never uses the generic cookie save and never raises the manual prompt.
        if (_uiState.value.service == ServiceType.OPENCODE_GO) {
            if (trySaveOpenCodeSession(url)) return
            // 看起来已登录时不改动提示状态
            if (looksLikeLoggedInPage(url)) return
            // A page that looks like a login page clears the prompt rather than setting it.
            _uiState.update { it.copy(pendingManualConfirm = false) }
            return
        }
        if (_uiState.value.service == ServiceType.TRAE) {
            // Trae 通过 URL 拦截钩子捕获回调，不依赖 onPageFinished
            return
        }
        if (_uiState.value.service == ServiceType.WORKBUDDY) {
            // WorkBuddy 通过轮询获取 token — 不在页面完成时自动保存。
            return
        }
        // Any URL without a login keyword counts as signed in. For example, a path like /dashboard
        // triggers a save, while /login shows the manual prompt.
        if (looksLikeLoggedInPage(url)) {
            saveSession(url)
        } else {
            _uiState.update { it.copy(pendingManualConfirm = true) }
        }
    }

    /** 由 WebView 中的 "我已登录" 按钮触发。 */
    fun confirmLoginManually() {
        // Does nothing when no service is bound.
        val service = _uiState.value.service ?: return
        // These services capture credentials by their own routes, so the button only hides the
        // prompt.
        if (service == ServiceType.TRAE || service == ServiceType.WORKBUDDY || service == ServiceType.OPENCODE_GO) {
            dismissManualPrompt()
            return
        }
        // Cookies are read for loginUrl, not for whichever page is currently shown.
        saveSession(_uiState.value.loginUrl)
    }

    /** 关闭手动确认提示。 */
    fun dismissManualPrompt() {
        _uiState.update { it.copy(pendingManualConfirm = false) }
    }

    /**
     * 存储面板令牌的 JS 桥接回调。 出于纵深防御，我们拒绝 nonce 不匹配的探测结果，并且还强制执行
     * origin 白名单。
     */
    fun onLocalStorageProbed(values: Map<String, String>) {
        // Success and nonce are checked before the service, so a stale or foreign probe is dropped
        // whatever service is bound.
        val service = _uiState.value.service ?: return
        if (_uiState.value.loginSucceeded) return
        val nonce = values[SUB2_NONCE_KEY]
        if (!isValidProbe(nonce)) return
        // Only SUB2API uses the panel-token path, even though the script can report from any page.
        if (service != ServiceType.SUB2API) return
        val authToken = values[SUB2_AUTH_TOKEN_KEY].orEmpty()
        if (authToken.isBlank()) return
        val origin = values[SUB2_ORIGIN_KEY].orEmpty()
        // origin comes from window.location. It must parse as an http or https URL, and its host
        // must appear in trustedHosts.
        if (!isTrustedOrigin(origin)) return

        viewModelScope.launch {
            val saved =
                    sessionSaver.saveSub2ApiPanelSession(
                            siteUrl = origin.ifBlank { _uiState.value.loginUrl },
                            authToken = authToken,
                            siteIcon = values[SUB2_ICON_KEY],
                            userEmail = values[SUB2_EMAIL_KEY],
                            accountId = accountId
                    )
            // Unlike saveSession, a null result here changes nothing and shows no error.
            if (saved != null) {
                _uiState.update {
                    it.copy(
                            loginSucceeded = true,
                            pendingManualConfirm = false,
                            error = null,
                            loginAccountId = saved.accountId.takeIf { id -> !id.isNullOrBlank() }
                    )
                }
            }
        }
    }

    /**
     * 由宿主 WebView 暴露的每个扫描 origin 必须匹配 bind() 填充的 [WebViewLoginUiState.trustedHosts] 白名单。
     */
    private fun isTrustedOrigin(origin: String): Boolean {
        // Hosts are compared without regard to case. A blank or unparseable origin fails at once.
        val host = origin.toHttpUrlOrNull()?.host ?: return false
        // 如果面板的主机名可信，则接受（例如 sub2api-admin.example.com 被允许）。
        // Nonce 验证确保只有由本地应用注入的脚本才能 已使用正确的随机数触发该桥接调用。
        val trusted = _uiState.value.trustedHosts
        // An empty allow-list, as while bindSub2Api is still looking up the base URL, rejects
        // every origin.
        return trusted.isNotEmpty() && trusted.any { it.equals(host, ignoreCase = true) }
    }

    /**
     * 用于 <WebView> 使用的探测脚本。 由 ViewModel 从其私有的 [probeNonce] 字段生成，因此宿主脚本固有地携带该随机数的知识。
     */
    val probeScript: String
        get() = buildProbeScript(probeNonce)

    /** 验证 JS 桥接 的 nonce 匹配。 当随机数为 null 或不同时返回 false。 */
    fun isValidProbe(nonce: String?): Boolean = nonce != null && nonce.isNotEmpty() && nonce == probeNonce

    // --- 内部助手 ---------------------------------------------------------

    private fun saveSession(url: String) {
        val service = _uiState.value.service ?: return
        // The save reads cookies for the given URL asynchronously. Both outcomes below update the
        // state after it returns.
        viewModelScope.launch {
            val saved = sessionSaver.saveFromCookieManager(service, url)
            if (saved != null) {
                _uiState.update {
                    it.copy(loginSucceeded = true, savedSession = saved, pendingManualConfirm = false)
                }
            } else {
                // On a null result the manual prompt stays visible with a cookie-not-found error,
                // so the user can confirm again.
                _uiState.update {
                    it.copy(
                            pendingManualConfirm = true,
                            error = UiText.Resource(R.string.error_cookie_not_found)
                    )
                }
            }
        }
    }

    // Matches anywhere in the lowercased URL, host and query included, not just the path.
    private fun looksLikeLoggedInPage(url: String): Boolean {
        val u = url.lowercase()
        val loginIndicators = listOf("/auth", "/login", "/signin", "/oauth")
        return loginIndicators.none { u.contains(it) }
    }

    // Uses length/2 random bytes, each written as two lowercase hex digits. An odd length is
    // rounded down, so 5 gives 4 characters.
    private fun randomHex(length: Int): String {
        val bytes = ByteArray(length / 2)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Each digit is drawn uniformly from 0 to 9.
    private fun randomDigits(length: Int): String {
        val sb = StringBuilder(length)
        val rnd = SecureRandom()
        repeat(length) { sb.append(rnd.nextInt(10)) }
        return sb.toString()
    }

    // Cancels the poll explicitly before the ViewModel is cleared.
    override fun onCleared() {
        workBuddyPollingJob?.cancel()
        super.onCleared()
    }
}
