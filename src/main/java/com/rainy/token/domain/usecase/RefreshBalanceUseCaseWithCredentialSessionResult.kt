package com.rainy.token.domain.usecase

import kotlinx.coroutines.coroutineScope

/** Runs [block] inside its own coroutine scope and returns its result. */
internal suspend fun <T> RefreshBalanceUseCase.withCredentialSessionResult(
    block: suspend () -> T,
): T = coroutineScope { block() }
