/*
 * Holds one package's remaining, used and total amounts with its cycle end, expiry and status,
 * marked stable for Compose.
 */
package com.rainy.token.ui.servicedetail

import androidx.compose.runtime.Immutable

/** 一条总包。 */
@Immutable
internal data class WbPack(
    val code: String,
    val name: String,
    val remain: Double,
    val used: Double,
    val total: Double,
    val cycleEnd: String?,
    val expireAt: String?,
    val status: Int,
) {
    /**
     * An alias that returns cycleEnd unchanged.
     */
    val cycleReset: String? get() = cycleEnd
}
