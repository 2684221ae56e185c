package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function1 over updateWorkBuddyRefresh; the bound view model is cast back from receiver on each
 * invoke.
 */
internal class UpdateWorkBuddyRefreshReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    CredentialEditViewModel::class.java,
    "updateWorkBuddyRefresh",
    "updateWorkBuddyRefresh(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(p1: String) {
        (receiver as CredentialEditViewModel).updateWorkBuddyRefresh(p1)
    }
}
