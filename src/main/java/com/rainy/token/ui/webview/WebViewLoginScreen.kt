/*
 * Shows a service's login page in a WebView and turns what the page does into calls on
 * WebViewLoginViewModel, then reacts to the state that view model publishes. The composable binds
 * the view model to the service and account, shows any error, and rebuilds the WebView whenever
 * the login URL changes. The WebView's client passes every finished page and any Trae callback URL
 * to the view model, then runs the view model's probe script. That script reports back through
 * ProbeBridge as a flat string map. A true loginSucceeded triggers onLoginSuccess, and a true
 * pendingManualConfirm opens a confirm dialog.
 */
package com.rainy.token.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.asString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Trae 授权完成后跳转的本地回调地址（见 WebViewLoginViewModel.bindTrae）。 */
private const val TRAE_CALLBACK_PREFIX = "http://127.0.0.1:18080/authorize"

/**
 * 网页登录页：WebView 打开 view model 给出的登录 URL，页面完成、Trae 回调与 localStorage 探测都交给
 * [WebViewLoginViewModel]；无法自动判断时弹出"我已登录"确认。登录成功后回调 [onLoginSuccess]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewLoginScreen(
    serviceType: ServiceType,
    accountId: String?,
    onNavigateBack: () -> Unit,
    onLoginSuccess: (ServiceType, String?) -> Unit,
    viewModel: WebViewLoginViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on both arguments, so bind runs once for a given service and account, and again only
    // if either changes; plain recomposition does not rebind.
    LaunchedEffect(serviceType, accountId) {
        viewModel.bind(serviceType, accountId = accountId)
    }
    // The effect restarts on each change of the flag, and the if skips the initial false, so
    // onLoginSuccess fires when the flag turns true, with the loginAccountId held in state at that
    // moment.
    LaunchedEffect(state.loginSucceeded) {
        if (state.loginSucceeded) onLoginSuccess(serviceType, state.loginAccountId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${stringResource(R.string.title_webview_login)} · ${serviceType.displayName}") },
                navigationIcon = { IconButton(onClick = onNavigateBack, content = backIconLambda) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            state.error?.let {
                Text(it.asString(), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            }
            // 登录 URL 变化时（WorkBuddy 拿到授权页、Sub2API 解析出基础 URL）重建 WebView；Cookie 是全局的，不受影响。
            if (state.loginUrl.isNotBlank()) {
                key(state.loginUrl) {
                    // The factory runs once per key, so loadUrl uses the URL at creation; a state
                    // change that keeps the same URL never reloads the page.
                    AndroidView(
                        factory = { context -> loginWebView(context, viewModel).apply { loadUrl(state.loginUrl) } },
                        modifier = Modifier.fillMaxWidth().weight(1f),
                    )
                }
            }
        }
    }

    // Whether the dialog shows depends only on state: confirm calls confirmLoginManually, while
    // both cancel and an outside dismiss call dismissManualPrompt.
    if (state.pendingManualConfirm) {
        AlertDialog(
            onDismissRequest = viewModel::dismissManualPrompt,
            title = { Text(stringResource(R.string.manual_cookie_title)) },
            text = { Text(stringResource(R.string.manual_cookie_hint)) },
            confirmButton = { TextButton(onClick = viewModel::confirmLoginManually) { Text(stringResource(R.string.action_confirm)) } },
            dismissButton = { TextButton(onClick = viewModel::dismissManualPrompt) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/**
 * 登录用 WebView：客户端把 Trae 回调 URL 与每次页面完成交给 [viewModel]，页面完成后注入探测脚本，
 * 脚本经 `AndroidBridge.onProbe` 回报。
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun loginWebView(context: Context, viewModel: WebViewLoginViewModel): WebView = WebView(context).apply {
    // JavaScript must be on for the injected probe script and the bridge to run.
    settings.javaScriptEnabled = true
    // DOM storage gives pages a localStorage, which the probe reads.
    settings.domStorageEnabled = true
    CookieManager.getInstance().setAcceptCookie(true)
    // Third-party cookie acceptance is set for this WebView; first-party acceptance above is set
    // on the process-wide CookieManager.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    // The name "AndroidBridge" is the object the probe script calls, as AndroidBridge.onProbe, so
    // the two must match.
    addJavascriptInterface(ProbeBridge(viewModel), "AndroidBridge")
    webViewClient = object : WebViewClient() {
        // API 24+ 的 WebResourceRequest 版本默认转调此方法，重定向也会经过这里。
        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!url.startsWith(TRAE_CALLBACK_PREFIX)) return false
            viewModel.onTraeCallback(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            viewModel.onPageFinished(url)
            // The probe runs after every finished page, not only the first. The null callback
            // discards the script's return value, because results come back through ProbeBridge
            // instead.
            view.evaluateJavascript(viewModel.probeScript, null)
        }
    }
}

/** 探测脚本的 JS 桥：把回报的 JSON 对象转成字符串表交给 view model。 */
internal class ProbeBridge(private val viewModel: WebViewLoginViewModel) {
    @JavascriptInterface
    fun onProbe(json: String) {
        // JavascriptInterface methods run on a WebView background thread rather than the main
        // thread, so the view model receives this call off the UI thread.
        val values = runCatching {
            // Only primitive values keep their text, without quotes. For
            // {"token":"abc","n":1,"o":{}} the map is token=abc, n=1 and an empty string for o.
            Json.parseToJsonElement(json).jsonObject.mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }
        }.getOrNull() ?: return
        viewModel.onLocalStorageProbed(values)
    }
}
