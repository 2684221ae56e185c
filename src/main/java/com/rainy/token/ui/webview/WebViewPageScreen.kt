/*
 * Shows a web page under a top app bar whose back button calls onBack. The WebView is built once
 * in the AndroidView factory, configured there, and loads url at creation, so Compose
 * recomposition reuses the same view and page state.
 */
package com.rainy.token.ui.webview

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView

import com.rainy.token.R

/**
 * Shared back-arrow content for the IconButton; the localized description is what accessibility
 * services read.
 */
val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back)
    )
}

/** 站内网页（如充值页）：顶栏标题与返回，正文为加载 [url] 的 WebView。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewPageScreen(url: String, title: String, onBack: () -> Unit) {
    // The innerPadding from Scaffold is applied to the WebView so its content starts below the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack, content = backIconLambda) },
            )
        },
    ) { innerPadding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Pages that rely on scripts and localStorage or sessionStorage need both
                    // settings to work.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Setting a plain WebViewClient keeps link navigations inside this WebView
                    // instead of handing them to an external browser.
                    webViewClient = WebViewClient()
                    // This runs only when the view is first created, so a later change to url does
                    // not reload the page.
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        )
    }
}
