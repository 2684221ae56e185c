/*
 * Defines the sealed failure type the repositories return inside Result. It also provides a retry
 * wrapper that re-runs a call only after Network and ServerError failures.
 */
package com.rainy.token.data.repository

import kotlinx.coroutines.delay

/**
 * 仓储层统一的失败类型，经 `Result.failure` 返回。UI 按子类映射成提示文字。
 */
sealed class RepositoryError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /** 会话已过期，需要重新登录。 */
    class SessionExpired : RepositoryError()

    /** 请求期间凭证被替换（如另一处重新登录），本次结果作废。 */
    class CredentialChanged : RepositoryError()

    class InvalidCredential(message: String? = null) : RepositoryError(message)

    class RateLimited(val retryAfterSeconds: Long? = null) : RepositoryError()

    class Network(cause: Throwable) : RepositoryError(cause.message, cause)

    /**
     * The message is just the status, for example "HTTP 502".
     */
    class ServerError(val code: Int) : RepositoryError("HTTP $code")

    class ParseError(val reason: ParseErrorReason, message: String) : RepositoryError(message)

    /** 其它失败；消息取自 [cause]，以便把上游给出的提示原样展示。 */
    class Unknown(cause: Throwable? = null) : RepositoryError(cause?.message, cause)

    enum class ParseErrorReason { EMPTY_BODY, NOT_JSON_OBJECT, NO_WINDOWS, NO_MODELS, MODELS_EMPTY, MALFORMED_RESPONSE }
}

/**
 * 对瞬时故障（网络异常、5xx）按指数退避重试 [block]，其它失败立即返回；返回最后一次的结果。
 */
suspend fun <T> retryOnTransientError(
    maxAttempts: Int = 3,
    initialDelayMillis: Long = 500,
    block: suspend () -> Result<T>,
): Result<T> {
    var delayMillis = initialDelayMillis
    var result = block()
    repeat(maxAttempts - 1) {
        val error = result.exceptionOrNull()
        // A success gives a null error, which also passes this check, so a success is returned at
        // once.
        if (error !is RepositoryError.Network && error !is RepositoryError.ServerError) return result
        delay(delayMillis)
        // With the defaults the sequence is: attempt, wait 500 ms, attempt, wait 1000 ms, final
        // attempt. A maxAttempts of 1 or less runs block exactly once.
        delayMillis *= 2
        result = block()
    }
    return result
}
