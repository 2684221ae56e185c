/*
 * Forwards chat-completion and model-list requests to a sub2api upstream set up per account,
 * authenticating with the stored SUB2API credential. Each call looks up that credential, picks a
 * bearer token and trims trailing slashes from the base URL. If the credential, token or base URL
 * is missing, the call returns null instead of making a request. forwardChat and forwardModels
 * read the whole upstream reply into a ProxyUpstreamResponse, while openStreamingChat returns the
 * open body stream along with a close callback the caller must run.
 */
package com.rainy.token.data.proxy

import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class Sub2ApiChatProxy @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository
) {
    /**
     * resolveBase only checks that the account is usable; forward then fetches the credential
     * again to build its auth header.
     */
    suspend fun forwardChat(requestBody: String, accountId: String? = null): ProxyUpstreamResponse? {
        val baseUrl = resolveBase(accountId) ?: return null
        return forward(
            baseUrl = baseUrl,
            path = "/v1/chat/completions",
            requestBody = requestBody,
            accountId = accountId
        )
    }

    /**
     * Opens an SSE-style streaming connection to the sub2api chat endpoint and
     * returns a [ProxyUpstreamStream] whose `input` carries the raw byte stream.
     * Callers MUST close the stream. Returns `null` when the account is not
     * configured for proxying.
     */
    suspend fun openStreamingChat(requestBody: String, accountId: String? = null): ProxyUpstreamStream? =
        withContext(Dispatchers.IO) {
            // The same lookup, auth and base checks as resolveBase, done inline because the
            // streaming path builds its own request.
            val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
                as? Credential.Sub2ApiCredential ?: return@withContext null
            val authHeader = resolveAuth(credential) ?: return@withContext null
            val baseUrl = normalizeBase(credential.baseUrl) ?: return@withContext null

            val request = Request.Builder()
                .url("$baseUrl/v1/chat/completions")
                .addHeader("Authorization", authHeader)
                .addHeader("Content-Type", "application/json")
                .post(requestBody.toRequestBody("application/json".toMediaType()))
                .build()

            // execute blocks, which is why this runs on Dispatchers.IO; the status code is not
            // checked, so error responses are returned as streams too.
            val response = okHttpClient.newCall(request).execute()
            val stream = response.body?.byteStream()
            // With no body there is nothing for the caller to close, so the response is released
            // here to free the connection.
            if (stream == null) {
                response.close()
                return@withContext null
            }
            // If the upstream sends no Content-Type, event-stream is assumed, since this is the
            // streaming endpoint.
            ProxyUpstreamStream(
                status = response.code,
                contentType = response.header("Content-Type") ?: "text/event-stream",
                input = stream,
                close = { response.close() }
            )
        }

    suspend fun forwardModels(accountId: String? = null): ProxyUpstreamResponse? {
        val baseUrl = resolveBase(accountId) ?: return null
        return forward(
            baseUrl = baseUrl,
            path = "/v1/models",
            requestBody = null,
            accountId = accountId
        )
    }

    /**
     * Requires both a usable token and a non-blank base, but returns only the normalized base.
     */
    private suspend fun resolveBase(accountId: String?): String? {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
            as? Credential.Sub2ApiCredential
            ?: return null
        resolveAuth(credential) ?: return null
        return normalizeBase(credential.baseUrl)
    }

    private suspend fun forward(
        baseUrl: String,
        path: String,
        requestBody: String?,
        accountId: String?
    ): ProxyUpstreamResponse? = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
            as? Credential.Sub2ApiCredential
            ?: return@withContext null

        val authHeader = resolveAuth(credential) ?: return@withContext null

        val request = Request.Builder()
            .url("$baseUrl$path")
            .addHeader("Authorization", authHeader)

        // A null or blank body adds no POST, so the builder keeps its default GET; forwardModels
        // relies on this.
        requestBody?.takeIf { it.isNotBlank() }?.let { body ->
            request
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
        }

        val response = okHttpClient.newCall(request.build()).execute()
        // The whole body is buffered before close; a missing body becomes an empty array rather
        // than null.
        val bytes = response.body?.bytes() ?: ByteArray(0)
        val contentType = response.header("Content-Type") ?: "application/json"
        val statusCode = response.code
        response.close()

        ProxyUpstreamResponse(
            status = statusCode,
            contentType = contentType,
            body = bytes
        )
    }

    /**
     * apiKey takes priority over authToken; a value that is only whitespace counts as absent, and
     * if both are empty the result is null.
     */
    private fun resolveAuth(credential: Credential.Sub2ApiCredential): String? {
        val key = credential.apiKey?.trim().orEmpty()
        if (key.isNotBlank()) return "Bearer $key"
        val token = credential.authToken?.trim().orEmpty()
        if (token.isNotBlank()) return "Bearer $token"
        return null
    }

    private fun normalizeBase(raw: String): String? {
        var value = raw.trim()
        while (value.endsWith("/")) value = value.dropLast(1)
        return value.takeIf { it.isNotBlank() }
    }
}
