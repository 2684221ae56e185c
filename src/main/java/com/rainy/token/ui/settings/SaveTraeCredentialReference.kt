package com.rainy.token.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference of arity 0; name and descriptor must match saveTraeCredential() for equality and
 * reflection.
 */
internal class SaveTraeCredentialReference(
    receiver: CredentialEditViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    CredentialEditViewModel::class.java,
    "saveTraeCredential",
    "saveTraeCredential()V",
    0,
), kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        (receiver as CredentialEditViewModel).saveTraeCredential()
    }
}
