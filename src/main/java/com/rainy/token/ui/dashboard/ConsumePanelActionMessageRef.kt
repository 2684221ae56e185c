package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ConsumePanelActionMessageRef(receiver: Any?) : FunctionReferenceImpl(
    0, receiver, DashboardViewModel::class.java,
    "consumePanelActionMessage", "consumePanelActionMessage()V", 0,
), () -> Unit {
    /**
     * This takes no arguments. The name and signature strings must name the real method so
     * reflection and equality see the right target.
     */
    override fun invoke() {
        (this.receiver as DashboardViewModel).consumePanelActionMessage()
    }
}
