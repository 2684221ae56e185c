package com.rainy.token.data.repository

import com.rainy.token.data.debug.DebugLog

/**
 * 获取指定窗口的模型级用量分解。
 * 请求无结果或出现异常时返回 null（异常会记录日志）。
 */
suspend fun OpenCodeGoRepository.fetchModelWindow(
    workspaceId: String,
    authCookie: String,
    window: String
): WindowModelUsage? {
    return try {
        // A null request result returns null without a log entry; only exceptions, including parse
        // failures, are logged.
        val raw = requestModelWindow(workspaceId, authCookie, window) ?: return null
        OpenCodeGoRepository.parseModelRows(raw)
    } catch (e: Exception) {
        DebugLog.e("OCGO", "fetchModelWindows($window) 异常: ${e.message}")
        null
    }
}
