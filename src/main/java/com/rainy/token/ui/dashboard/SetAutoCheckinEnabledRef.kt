package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 [DashboardViewModel.setAutoCheckinEnabled] 的函数引用。
 */
internal class SetAutoCheckinEnabledRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        DashboardViewModel::class.java,
        "setAutoCheckinEnabled",
        "setAutoCheckinEnabled(Z)V",
        0,
    ),
    (Boolean) -> Unit {
    /**
     * The arity of 1 and the "(Z)V" signature must match setAutoCheckinEnabled(Boolean). The flag
     * is passed through unchanged.
     */
    override fun invoke(p1: Boolean) {
        (this.receiver as DashboardViewModel).setAutoCheckinEnabled(p1)
    }
}
