package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * 绑定到 [DashboardViewModel.createPanelKey] 的函数引用。
 */
internal class CreatePanelKeyRef(receiver: Any?) : FunctionReferenceImpl(
    2, receiver, DashboardViewModel::class.java,
    "createPanelKey",
    "createPanelKey(Ljava/lang/String;Ljava/lang/Long;)V", 0,
), (String, Long?) -> Unit {
    /**
     * p2 may be null and is forwarded as is. The arity of 2 matches both parameters.
     */
    override fun invoke(p1: String, p2: Long?) {
        (this.receiver as DashboardViewModel).createPanelKey(p1, p2)
    }
}
