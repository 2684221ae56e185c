package com.rainy.token.ui

import android.net.Uri
import com.rainy.token.domain.service.ServiceType

/**
 * 拼出 NavHost 注册的各路由模式：{type} 填 [ServiceType.storageKey]（parseServiceType 先按它解析），
 * accountId 为 null 时省略 `?account=`；url 与 title 含 `:/?&`，须编码。
 */
internal object Routes {
    fun accounts(type: ServiceType): String = "accounts/${type.storageKey}"

    fun credentialEdit(type: ServiceType, accountId: String? = null): String =
        "credential_edit/${type.storageKey}${accountQuery(accountId)}"

    fun serviceDetail(type: ServiceType, accountId: String?): String =
        "service/${type.storageKey}${accountQuery(accountId)}"

    fun webviewLogin(type: ServiceType, accountId: String?): String =
        "webview_login/${type.storageKey}${accountQuery(accountId)}"

    fun webviewPage(url: String, title: String): String =
        "webview_page?url=${Uri.encode(url)}&title=${Uri.encode(title)}"

    private fun accountQuery(accountId: String?): String =
        if (accountId == null) "" else "?account=${Uri.encode(accountId)}"
}
