/*
 * Sealed check-in states: idle, loading, done, error, or a non-fatal notice kept separate from
 * errors; each message is UiText.
 */
package com.rainy.token.ui.servicedetail

import com.rainy.token.ui.components.UiText

sealed class CheckinState {
    data object Idle : CheckinState()

    data object Loading : CheckinState()

    data class Done(
        val message: UiText,
    ) : CheckinState()

    /**
     * The device hint shows unless the caller passes false.
     */
    data class Error(
        val message: UiText,
        val showDeviceHint: Boolean = true,
    ) : CheckinState()

    /** 非致命提示，与错误态分开展示。 */
    data class Notice(
        val message: UiText,
    ) : CheckinState()
}
