package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 [DashboardViewModel.consumeAutoCheckinReport] 的函数引用。
 */
internal class ConsumeAutoCheckinReportRef(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        DashboardViewModel::class.java,
        "consumeAutoCheckinReport",
        "consumeAutoCheckinReport()V",
        0,
    ),
    () -> Unit {
    /**
     * The receiver must be a DashboardViewModel. Any other receiver fails the cast only when this
     * is invoked.
     */
    override fun invoke() {
        (this.receiver as DashboardViewModel).consumeAutoCheckinReport()
    }
}
