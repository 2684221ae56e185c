package com.rainy.token.ui.webview

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import java.security.MessageDigest
import java.security.SecureRandom
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Codex OAuth 页的状态：授权链接、用户粘贴的回调 URL、换取令牌中、错误与完成标记。 */
data class CodexOAuthUiState(
    val authUrl: String = "",
    val callbackUrl: String = "",
    val exchanging: Boolean = false,
    val error: UiText? = null,
    val message: UiText? = null,
    val completed: Boolean = false,
)

/**
 * Codex（ChatGPT 账号）OAuth 登录，不依赖本地回调服务器：
 * 1. 生成 PKCE 授权链接（code_verifier + S256 challenge + state），用户在浏览器中打开；
 * 2. 授权后浏览器跳到 [REDIRECT_URI]（无法打开），用户把地址栏 URL 粘贴回来；
 * 3. 校验前缀、code 与 state，用 code + verifier 换取令牌，保存 CodexCredential。
 */
@HiltViewModel
class CodexOAuthViewModel @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CodexOAuthUiState())
    val uiState: StateFlow<CodexOAuthUiState> = _uiState.asStateFlow()

    private var codeVerifier = ""
    private var oauthState = ""

    init {
        regenerateLink()
    }

    /** 生成新的 verifier 与 state，旧链接的回调随之失效。 */
    fun regenerateLink() {
        codeVerifier = randomUrlSafe(32)
        oauthState = randomUrlSafe(16)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))
        val url = AUTHORIZE_URL.toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", CLIENT_ID)
            .addQueryParameter("redirect_uri", REDIRECT_URI)
            .addQueryParameter("scope", "openid profile email offline_access")
            .addQueryParameter("code_challenge", challenge)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("id_token_add_organizations", "true")
            .addQueryParameter("codex_cli_simplified_flow", "true")
            .addQueryParameter("state", oauthState)
            .build()
            .toString()
        _uiState.update { it.copy(authUrl = url, error = null) }
    }

    fun updateCallbackUrl(value: String) {
        _uiState.update { it.copy(callbackUrl = value, error = null) }
    }

    /** 校验粘贴的回调 URL，通过后换取令牌并保存。 */
    fun submitCallback() {
        if (_uiState.value.exchanging) return
        val raw = _uiState.value.callbackUrl.trim()
        val url = raw.takeIf { it.startsWith(REDIRECT_URI) }?.toHttpUrlOrNull()
            ?: return fail(UiText.Resource(R.string.error_oauth_url_prefix, listOf(REDIRECT_URI)))
        url.queryParameter("error")?.let { error ->
            return fail(UiText.Resource(R.string.error_oauth_auth_failed, listOf(url.queryParameter("error_description") ?: error)))
        }
        val code = url.queryParameter("code")?.takeIf { it.isNotBlank() }
            ?: return fail(UiText.Resource(R.string.error_oauth_missing_code))
        if (url.queryParameter("state") != oauthState) return fail(UiText.Resource(R.string.error_oauth_state_mismatch))

        _uiState.update { it.copy(exchanging = true, error = null) }
        viewModelScope.launch {
            exchangeCode(code)
                .onSuccess { credential ->
                    credentialRepository.save(credential)
                    _uiState.update { it.copy(exchanging = false, completed = true, message = UiText.Resource(R.string.msg_codex_saved)) }
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(exchanging = false, error = UiText.Resource(R.string.error_oauth_token_exchange, listOf(e.message.orEmpty())))
                    }
                }
        }
    }

    private fun fail(error: UiText) {
        _uiState.update { it.copy(error = error) }
    }

    /** POST 授权码到令牌端点；账户 id 取自 id_token 中的 chatgpt_account_id。 */
    private suspend fun exchangeCode(code: String): Result<Credential.CodexCredential> = withContext(Dispatchers.IO) {
        runCatching {
            val body = FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", CLIENT_ID)
                .add("code", code)
                .add("code_verifier", codeVerifier)
                .add("redirect_uri", REDIRECT_URI)
                .build()
            val text = okHttpClient.newCall(Request.Builder().url(TOKEN_URL).post(body).build()).execute().use { resp ->
                val b = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                b
            }
            val root = Json.parseToJsonElement(text).jsonObject
            val access = root["access_token"]?.jsonPrimitive?.contentOrNull
            val refresh = root["refresh_token"]?.jsonPrimitive?.contentOrNull
            if (access.isNullOrBlank() || refresh.isNullOrBlank()) throw IllegalStateException("no tokens")
            val expiresIn = root["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
            Credential.CodexCredential(
                service = ServiceType.CODEX,
                accessToken = access,
                refreshToken = refresh,
                accountId = root["id_token"]?.jsonPrimitive?.contentOrNull?.let(::accountIdOf).orEmpty(),
                expiresAt = System.currentTimeMillis() + expiresIn * 1000,
            )
        }
    }

    /** JWT 负载中 `https://api.openai.com/auth`.chatgpt_account_id；解析不了时为 null。 */
    private fun accountIdOf(idToken: String): String? = runCatching {
        val payload = String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        Json.parseToJsonElement(payload).jsonObject["https://api.openai.com/auth"]?.jsonObject
            ?.get("chatgpt_account_id")?.jsonPrimitive?.contentOrNull
    }.getOrNull()

    private fun randomUrlSafe(bytes: Int): String = base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    internal companion object {
        const val AUTHORIZE_URL = "https://auth.openai.com/oauth/authorize"
        const val TOKEN_URL = "https://auth.openai.com/oauth/token"
        const val REDIRECT_URI = "http://localhost:1455/auth/callback"
        const val CLIENT_ID = "app_EMoamEEZ73f0CkXaXp7hrann"
    }
}
