/*
 * Keeps an in-memory copy of recent log lines beside Logcat. i, w and e each append a timestamped
 * line to a StateFlow that observers collect, then pass the message on to Logcat.
 */
package com.rainy.token.data.debug

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** 进程内调试日志：同时写 Logcat，并保留最近的若干行供调试日志页查看。 */
object DebugLog {
    private const val MAX_LINES = 500
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun i(tag: String, msg: String) = append("I", tag, msg).also { Log.i(tag, msg) }
    fun w(tag: String, msg: String) = append("W", tag, msg).also { Log.w(tag, msg) }
    fun e(tag: String, msg: String) = append("E", tag, msg).also { Log.e(tag, msg) }

    fun clear() {
        _lines.value = emptyList()
    }

    private fun append(level: String, tag: String, msg: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date())
        // update re-applies the change when another append races it, so concurrent calls keep
        // every line. takeLast drops the oldest lines once 500 are held, e.g. the 501st append
        // evicts the first.
        _lines.update { (it + "$time $level/$tag: $msg").takeLast(MAX_LINES) }
    }
}
