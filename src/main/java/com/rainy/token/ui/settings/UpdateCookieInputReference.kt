package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 1; equality compares name and descriptor, so both must match
 * updateCookieInput(String).
 */
internal class UpdateCookieInputReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    CredentialEditViewModel::class.java,
    "updateCookieInput",
    "updateCookieInput(Ljava/lang/String;)V",
    0,
), kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(p1: String) {
        (receiver as CredentialEditViewModel).updateCookieInput(p1)
    }
}
