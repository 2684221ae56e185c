package com.rainy.token.ui.servicedetail

/** 套餐用量行。 */
private data class PackLine(
    val name: String,
    val limit: Long?,
    val used: Double?,
    val remaining: Double?,
    val unlimited: Boolean,
    val isWork: Boolean,
)
