package com.rainy.token.ui.webview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.rainy.token.R

/**
 * stringResource is composable, so the back label resolves during composition and follows locale
 * changes.
 */
val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back)
    )
}
