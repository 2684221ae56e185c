package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConsumeRecentlyCreatedKeyRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, DashboardViewModel::class.java,
    "consumeRecentlyCreatedKey", "consumeRecentlyCreatedKey()V", 0,
), () -> Unit {
    /**
     * The cast happens on each call, so a wrong receiver fails only when invoked.
     */
    override fun invoke() {
        (this.receiver as DashboardViewModel).consumeRecentlyCreatedKey()
    }
}
