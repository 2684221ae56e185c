package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val json: Json,
    private val jsonMedia: MediaType,
) {

    /**
     * Resolves the Authorization header. An explicit API key wins; otherwise
     * logs in with email/password (+ optional TOTP) and uses the returned
     * access token. A 423 triggers a compliance accept and one retry.
     */
    private fun resolveAuth(
        base: String,
        cred: Credential.Sub2ApiCredential,
        totpCode: String,
    ): AuthHeader? {
        // A blank key falls through to login; the key is trimmed, but a login token is used as
        // returned.
        cred.apiKey?.takeIf { it.isNotBlank() }?.let {
            return AuthHeader("Authorization", "Bearer ${it.trim()}")
        }

        val body = buildJsonObject {
            put("email", cred.email)
            put("password", cred.password)
            // The field is left out when no TOTP code is given, not sent empty.
            if (totpCode.isNotBlank()) put("totp_code", totpCode)
        }.toString()
        val loginUrl = "$base/api/v1/auth/login"

        // Only network or exception failures and non-2xx responses give null here; the retry
        // result is returned without checking for a second 423, so compliance is accepted at most
        // once per call.
        fun doLogin(): String? = runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url(loginUrl)
                    .addHeader("Content-Type", "application/json")
                    .post(body.toRequestBody(jsonMedia))
                    .build(),
            ).execute()
        }.getOrNull()?.let { response ->
            // Any failure while reading the response yields no token.
            runCatching {
                // use() closes the first response even on the 423 path, before the retry's own
                // response is opened.
                response.use { resp ->
                    val text = resp.body?.string().orEmpty()
                    when {
                        resp.isSuccessful -> findToken(text)
                        resp.code == 423 -> {
                            // Accept compliance, then retry once.
                            acceptCompliance(base)
                            runCatching {
                                okHttpClient.newCall(
                                    Request.Builder()
                                        .url(loginUrl)
                                        .addHeader("Content-Type", "application/json")
                                        .post(body.toRequestBody(jsonMedia))
                                        .build(),
                                ).execute()
                            }.getOrNull()?.use { retry ->
                                val t2 = retry.body?.string().orEmpty()
                                if (retry.isSuccessful) findToken(t2) else null
                            }
                        }
                        else -> null
                    }
                }
            }.getOrNull()
        }

        return doLogin()?.let { AuthHeader("Authorization", "Bearer $it") }
    }

    /**
     * Top-level keys are searched before those under "data", in the listed key order. For example,
     * {"token":"a","data":{"access_token":"b"}} yields "a".
     */
    private fun findToken(text: String): String? = runCatching {
        val root = json.parseToJsonElement(text).jsonObject
        val nodes = listOfNotNull(root, root["data"]?.jsonObject)
        for (node in nodes) {
            for (key in listOf("access_token", "accessToken", "token", "api_token", "apiKey")) {
                val v = node[key]?.jsonPrimitive?.contentOrNull
                if (!v.isNullOrBlank()) return@runCatching v
            }
        }
        null
    }.getOrNull()

    /**
     * Sent without an Authorization header. Failures are swallowed, so the retry still runs and
     * decides the outcome.
     */
    private fun acceptCompliance(base: String) {
        runCatching {
            okHttpClient.newCall(
                Request.Builder()
                    .url("$base/api/v1/admin/compliance/accept")
                    .post("{}".toRequestBody(jsonMedia))
                    .build(),
            ).execute().close()
        }
    }

    /**
     * Non-2xx responses still come back as a SubApiResponse; null means the call itself threw.
     */
    private fun get(base: String, path: String, auth: AuthHeader): SubApiResponse? =
        runCatching {
            val resp = okHttpClient.newCall(
                Request.Builder()
                    .url("$base$path")
                    .header(auth.name, auth.value)
                    .get()
                    .build(),
            ).execute()
            SubApiResponse(resp.code, resp.body?.string().orEmpty())
        }.getOrNull()

    /** Returns a domain error for a non-2xx panel response, or null on 2xx. */
    private fun panelFailure(resp: SubApiResponse): RepositoryError? = when {
        resp.code in 200..299 -> null
        // 401 and 403 are caught here with a re-login message, so they never reach the generic
        // branches of mapSubHttpError.
        resp.code == 401 || resp.code == 403 ->
            RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录")
        else -> mapSubHttpError(resp.code)
    }

    private fun mapSubHttpError(code: Int): RepositoryError = when (code) {
        401 -> RepositoryError.InvalidCredential()
        403 -> RepositoryError.InvalidCredential()
        423 -> RepositoryError.ServerError(423)
        429 -> RepositoryError.RateLimited()
        in 500..599 -> RepositoryError.ServerError(code)
        else -> RepositoryError.Unknown()
    }
}
