package com.rainy.token.data.proxy

import android.content.Context
import android.content.SharedPreferences
import com.rainy.token.data.proxy.TraeModelProvider.TraeModel
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Discovers WorkBuddy (CodeBuddy) models live from the account.
 *
 * Queries `GET <origin>/v2/enterprises/personal/models` with the logged-in Bearer
 * token; the origin (used for routing + the emulation headers) switches per region.
 *
 * State is shared (`StateFlow`) so every reader sees the same auto-updated list.
 * Falls back to a static snapshot until a refresh succeeds. Default model is
 * persisted per region.
 */
@Singleton
class WorkBuddyModelProvider @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("rainytoken_proxy", Context.MODE_PRIVATE)

    /**
     * Only a non-empty parse ever replaces this, and the snapshot is non-empty, so readers never
     * see an empty list.
     */
    private val _models = MutableStateFlow(defaultModels())
    val models: StateFlow<List<TraeModel>> = _models.asStateFlow()

    fun selectedFor(region: ProviderRegion): String =
        prefs.getString(if (region == ProviderRegion.INTL) KEY_MODEL_INTL else KEY_MODEL_CN, DEFAULT_MODEL)
            ?: DEFAULT_MODEL

    fun setSelectedFor(region: ProviderRegion, id: String) {
        // A blank id is ignored, so the previous selection stays.
        if (id.isBlank()) return
        // apply() writes to disk asynchronously, but selectedFor sees the new value at once.
        prefs.edit().putString(if (region == ProviderRegion.INTL) KEY_MODEL_INTL else KEY_MODEL_CN, id).apply()
    }

    /**
     * Pulls the account's models and caches them. Returns true on a successful,
     * non-empty response. Returns false (keeping the current list) when not logged
     * in or the endpoint is unreachable.
     */
    @Suppress("LongMethod")
    suspend fun refreshFor(region: ProviderRegion): Boolean = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.WORKBUDDY, null)
            as? Credential.WorkBuddyCredential ?: return@withContext false
        // A token made only of whitespace counts as not logged in.
        val token = credential.accessToken.trim().ifBlank { return@withContext false }
        val intl = region == ProviderRegion.INTL
        // For CN the request host differs from the Origin header sent below.
        val origin = if (intl) "https://www.workbuddy.ai" else "https://copilot.tencent.com"
        val request = Request.Builder()
            .url("$origin/v2/enterprises/personal/models")
            .headers(
                linkedMapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    // CodeBuddy SaaS CLI identity headers.
                    "X-Client-ID" to "codebuddy-cli",
                    "X-Client-Version" to "2.143.1",
                    "X-Product" to "SaaS",
                    "User-Agent" to "CLI/2.143.1 CodeBuddy/2.143.1",
                    "Origin" to if (intl) "https://www.workbuddy.ai" else "https://www.codebuddy.cn"
                ).toHeaders()
            )
            .get()
            .build()
        // Any exception from the call, such as a timeout or I/O error, becomes null, so the
        // refresh returns false instead of throwing.
        val parsed = try {
            // use closes the response on every path, including non-2xx responses that return null.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                response.body?.string()?.let { parseModelList(it) }
            }
        } catch (e: Exception) {
            null
        }
        // A null or empty result leaves the current list as it is, whether that is the snapshot or
        // the last good refresh.
        if (parsed.isNullOrEmpty()) return@withContext false
        _models.value = parsed
        true
    }

    /**
     * Parses `{"data":{"models":[{id,name,...}]}}` into the model list,
     * de-duplicated by id. Returns null on any shape mismatch or an empty list.
     */
    private fun parseModelList(body: String): List<TraeModel>? {
        // Malformed JSON or a root that is not an object yields null instead of an exception.
        val root = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?: return null
        val data = root["data"] as? JsonObject ?: return null
        val array = data["models"] as? JsonArray ?: return null
        // Keeps the order of first appearance. A repeated id replaces the stored entry but keeps
        // its position, so [a, b, a'] becomes [a', b].
        val ordered = LinkedHashMap<String, TraeModel>()
        for (element in array) {
            val obj = element as? JsonObject ?: continue
            val id = (obj["id"] as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() } ?: continue
            // The id is trimmed but the name is kept as sent. A missing or blank name falls back
            // to the id.
            val name = (obj["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: id
            ordered[id] = TraeModel(id, name)
        }
        return ordered.values.toList().takeIf { it.isNotEmpty() }
    }

    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val KEY_MODEL_CN = "wb_default_model_cn"
        private const val KEY_MODEL_INTL = "wb_default_model_intl"
        // Fallback when no selection is saved for the region.
        private const val DEFAULT_MODEL = "hy4-preview"

        /**
         * Static snapshot of the models, shown until a real refresh succeeds.
         */
        fun defaultModels(): List<TraeModel> = listOf(
            TraeModel("hy4-preview", "hy4-preview"),
            TraeModel("hy3", "hy3"),
            TraeModel("hy3-preview", "hy3-preview"),
            TraeModel("deepseek-v4.1-flash", "deepseek-v4.1-flash")
        )
    }
}
