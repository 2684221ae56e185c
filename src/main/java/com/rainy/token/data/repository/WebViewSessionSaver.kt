/*
 * Turns login sessions captured by a WebView into stored credentials. Each public method builds or
 * updates a credential and saves it through CredentialRepository. That work runs inside saving,
 * which logs any exception and returns null instead of throwing. Existing credentials are read
 * first, so fields the session doesn't supply are carried over rather than cleared.
 */
package com.rainy.token.data.repository

import android.webkit.CookieManager
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.domain.model.CookieEntry
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject

/**
 * 把 WebView 登录得到的会话保存为凭证：CookieManager 中的 Cookie、OpenCode Go 的 auth Cookie，
 * 以及 Sub2API 面板 localStorage 中的令牌。保存失败时返回 null，调用方保持未登录状态。
 */
class WebViewSessionSaver @Inject constructor(
    private val credentialRepository: CredentialRepository,
) {
    /** 面板会话及其生效的账户 id（新账户的 id 由仓库分配）。 */
    data class SavedPanelSession(val credential: Credential.Sub2ApiCredential, val accountId: String?)

    /** OpenCode Go：保存 auth Cookie 与 workspace id，已有凭证的其余字段（如触发 Key）保留。 */
    suspend fun saveOpenCodeGoSession(authCookie: String, workspaceId: String): Credential.SessionCredential? =
        saving("OpenCode Go") {
            /**
             * Reads the service's default account. If there is none, a new SessionCredential is
             * started.
             */
            val existing = credentialRepository.get(ServiceType.OPENCODE_GO) as? Credential.SessionCredential
            (existing ?: Credential.SessionCredential(ServiceType.OPENCODE_GO))
                .copy(authCookie = authCookie, workspaceId = workspaceId)
                .also { credentialRepository.save(it) }
        }

    /**
     * Sub2API 面板：以页面 origin 为基础 URL 保存面板令牌。重新登录已有账户（[accountId] 非空）时
     * 保留其密码与 API Key；新账户不读取默认账户。
     */
    suspend fun saveSub2ApiPanelSession(
        siteUrl: String,
        authToken: String,
        siteIcon: String?,
        userEmail: String?,
        accountId: String?,
    ): SavedPanelSession? = saving("Sub2API") {
        val existing = accountId?.let { credentialRepository.get(ServiceType.SUB2API, it) } as? Credential.Sub2ApiCredential
        // Trailing slashes are stripped from the base URL, so a site URL ending in "/" is stored
        // without it. A null or blank userEmail falls back to the stored email, or to empty.
        val credential = Credential.Sub2ApiCredential(
            service = ServiceType.SUB2API,
            baseUrl = siteUrl.trimEnd('/'),
            email = userEmail?.takeIf { it.isNotBlank() } ?: existing?.email.orEmpty(),
            password = existing?.password.orEmpty(),
            apiKey = existing?.apiKey,
            authToken = authToken,
            siteIcon = siteIcon ?: existing?.siteIcon,
        )
        SavedPanelSession(credential, credentialRepository.save(credential, accountId))
    }

    /**
     * 读取 [url] 的全部 Cookie（"a=1; b=2"）保存为会话凭证；没有 Cookie 时返回 null。
     * Ollama 另把 WorkOS 会话（wos-session）的值存入 ollamaCookie。多账户服务的凭证不是 Cookie 会话，不在此保存。
     */
    suspend fun saveFromCookieManager(service: ServiceType, url: String): Credential.SessionCredential? {
        if (ServiceType.isMultiAccount(service)) return null
        val header = CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() } ?: return null
        // Example: "a=1; b=x=y; flag" yields a=1 and b=x=y. The entry without "=" is dropped, as
        // is any pair with a blank name.
        val cookies = header.split(";").mapNotNull { raw ->
            val parts = raw.trim().split("=", limit = 2)
            if (parts.size == 2 && parts[0].isNotBlank()) CookieEntry(parts[0], parts[1]) else null
        }
        // A header whose pairs are all dropped also returns null, and nothing is saved.
        if (cookies.isEmpty()) return null
        return saving(service.displayName) {
            // The parsed cookies replace the stored list entirely rather than being merged with
            // it.
            val existing = credentialRepository.get(service) as? Credential.SessionCredential
            (existing ?: Credential.SessionCredential(service))
                .copy(
                    cookies = cookies,
                    ollamaCookie = if (service == ServiceType.OLLAMA) {
                        // For OLLAMA with no wos-session cookie, the stored value is kept; other
                        // services keep ollamaCookie unchanged.
                        cookies.firstOrNull { it.name == "wos-session" }?.value ?: existing?.ollamaCookie
                    } else existing?.ollamaCookie,
                )
                .also { credentialRepository.save(it) }
        }
    }

    /**
     * Any exception from block, not only repository errors, is logged with the label and turned
     * into null.
     */
    private suspend fun <T> saving(what: String, block: suspend () -> T): T? =
        runCatching { block() }
            .onFailure { DebugLog.w("WebViewSession", "$what 会话保存失败: ${it.message}") }
            .getOrNull()
}
