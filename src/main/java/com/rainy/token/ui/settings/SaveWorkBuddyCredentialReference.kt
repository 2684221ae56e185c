package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 0; the descriptor must change if saveWorkBuddyCredential gains
 * parameters or a return value.
 */
internal class SaveWorkBuddyCredentialReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    CredentialEditViewModel::class.java,
    "saveWorkBuddyCredential",
    "saveWorkBuddyCredential()V",
    0,
), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (receiver as CredentialEditViewModel).saveWorkBuddyCredential()
    }
}
