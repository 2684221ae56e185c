package com.rainy.token.ui

import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.rememberWindowSizeClass

/** 将存储值解析为 [ServiceType]：优先 [ServiceType.fromStorageKey]，失败后尝试 [ServiceType.valueOf]（枚举名），均失败或为空时回退为 [ServiceType.DEEPSEEK]。 */
private fun parseServiceType(typeName: String?): ServiceType {
    if (typeName == null) return ServiceType.DEEPSEEK
    // valueOf throws on an unknown name, so runCatching turns that into null and the DEEPSEEK
    // fallback applies instead of a crash.
    val type = ServiceType.fromStorageKey(typeName) ?: runCatching { ServiceType.valueOf(typeName) }.getOrNull()
    return type ?: ServiceType.DEEPSEEK
}

/**
 * 分类凭据的入口路由：多账号类型进入账号列表，其余进入凭据编辑页。
 */
private fun credentialEntry(type: ServiceType): String =
    if (ServiceType.isMultiAccount(type)) {
        Routes.accounts(type)
    } else {
        Routes.credentialEdit(type)
    }

/**
 * 顶层路由入口 —— 根据窗口宽度分路：
 *
 * - 宽屏 Expanded：[ExpandedLayout]。
 * - 其余宽度：单面板导航栈 [CompactNavHost]。
 */
@Composable
fun RainyTokenNavHost() {
    val windowSizeClass = rememberWindowSizeClass()
    val useExpanded = with(windowSizeClass) {
        widthSizeClass == WindowWidthSizeClass.Expanded
    }

    // Medium width also takes the single-pane stack; only Expanded gets ExpandedLayout.
    if (useExpanded) {
        ExpandedLayout()
    } else {
        CompactNavHost()
    }
}
