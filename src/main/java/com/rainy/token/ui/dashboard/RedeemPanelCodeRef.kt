package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RedeemPanelCodeRef(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, DashboardViewModel::class.java,
    "redeemPanelCode", "redeemPanelCode(Ljava/lang/String;)V", 0,
), (String) -> Unit {
    /**
     * The code is passed on without trimming or checking. The arity of 1 matches the String
     * parameter.
     */
    override fun invoke(p1: String) {
        (this.receiver as DashboardViewModel).redeemPanelCode(p1)
    }
}
