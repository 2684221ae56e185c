package com.rainy.token.data.repository

import java.io.IOException
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RetryOnTransientErrorTest {
    @Test
    fun retriesNetworkAndServerErrorsUntilSuccess() = runTest {
        val failures = ArrayDeque(listOf(RepositoryError.Network(IOException("x")), RepositoryError.ServerError(502)))
        var calls = 0
        val result = retryOnTransientError {
            calls++
            failures.removeFirstOrNull()?.let { Result.failure(it) } ?: Result.success(7)
        }
        assertEquals(7, result.getOrNull())
        assertEquals(3, calls)
    }

    @Test
    fun passesOtherErrorsOnAtOnceAndGivesUpAfterMaxAttempts() = runTest {
        var calls = 0
        val invalid = retryOnTransientError<Int> { calls++; Result.failure(RepositoryError.InvalidCredential()) }
        assertTrue(invalid.exceptionOrNull() is RepositoryError.InvalidCredential)
        assertEquals(1, calls)

        calls = 0
        val down = retryOnTransientError<Int>(maxAttempts = 3) { calls++; Result.failure(RepositoryError.ServerError(500 + calls)) }
        assertEquals(503, (down.exceptionOrNull() as RepositoryError.ServerError).code)
        assertEquals(3, calls)
    }
}
