package com.rainy.token.ui

import android.os.SystemClock

/**
 * 防止连点返回：一次出栈后 [WINDOW_MS] 内不再放行（覆盖 220 ms 的转场）。
 * 出栈成功后没有人释放它，所以按时间自行失效；出栈未发生时由调用方 [reset]。
 */
internal class PopGuard {
    private var lastAcquire: Long? = null

    fun tryAcquire(): Boolean {
        val now = SystemClock.uptimeMillis()
        val last = lastAcquire
        if (last != null && now - last < WINDOW_MS) return false
        lastAcquire = now
        return true
    }

    fun reset() {
        lastAcquire = null
    }

    private companion object {
        const val WINDOW_MS = 300L
    }
}
