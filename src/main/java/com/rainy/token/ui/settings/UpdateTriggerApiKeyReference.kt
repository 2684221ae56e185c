package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 1; name and descriptor must match updateTriggerApiKey(String) for
 * equality and reflection.
 */
internal class UpdateTriggerApiKeyReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    CredentialEditViewModel::class.java,
    "updateTriggerApiKey",
    "updateTriggerApiKey(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(p1: String) {
        (receiver as CredentialEditViewModel).updateTriggerApiKey(p1)
    }
}
