package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 1; renaming updateWorkBuddyAccess means updating both the name and
 * descriptor strings.
 */
internal class UpdateWorkBuddyAccessReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    CredentialEditViewModel::class.java,
    "updateWorkBuddyAccess",
    "updateWorkBuddyAccess(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(p1: String) {
        (receiver as CredentialEditViewModel).updateWorkBuddyAccess(p1)
    }
}
