package com.rainy.token.ui.settings

/** 流式探测结果。 */
data class StreamProbeResult(val summary: String, val raw: String)
