package com.rainy.token.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Both arguments are primitive longs ("JJ"), so neither can be null.
 */
internal class SwitchPanelGroupRef(receiver: Any?) : FunctionReferenceImpl(
    2, receiver, DashboardViewModel::class.java,
    "switchPanelGroup", "switchPanelGroup(JJ)V", 0,
), (Long, Long) -> Unit {
    override fun invoke(p1: Long, p2: Long) {
        (this.receiver as DashboardViewModel).switchPanelGroup(p1, p2)
    }
}
