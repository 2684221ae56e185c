package com.rainy.token.ui.components

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * 界面文字：资源 id 加参数，或一段现成文字。参数本身可以是 [UiText]，解析时递归展开。
 */
sealed class UiText {
    data class Resource(@StringRes val id: Int, val args: List<Any> = emptyList()) : UiText()
    data class Dynamic(val text: String) : UiText()

    fun asString(context: Context): String = when (this) {
        is Dynamic -> text
        is Resource -> context.getString(id, *args.map { if (it is UiText) it.asString(context) else it }.toTypedArray())
    }
}

@Composable
fun UiText.asString(): String = asString(LocalContext.current)

/** 金额的统一展示：保留两位小数。 */
fun formatAmount(amount: Double): String = String.format(Locale.ROOT, "%.2f", amount)

@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun rememberWindowSizeClass(): WindowSizeClass = calculateWindowSizeClass(LocalContext.current as Activity)
