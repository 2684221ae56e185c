package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletePanelKeyRef(receiver: Any?) : FunctionReferenceImpl(
    1, receiver, DashboardViewModel::class.java,
    "deletePanelKey", "deletePanelKey(J)V", 0,
), (Long) -> Unit {
    /**
     * The key id is forwarded unchanged. The receiver is cast on every call.
     */
    override fun invoke(p1: Long) {
        (this.receiver as DashboardViewModel).deletePanelKey(p1)
    }
}
