/*
 * Keeps the list of models the remote service offers and the model chosen for each region. The
 * list starts as the hardcoded defaults and is replaced only when refreshFor fetches a non-empty
 * list with the stored credential's JWT, parses it in parseModelList and publishes it through the
 * models StateFlow. Selected ids live in private SharedPreferences, one key per region, and are
 * not checked against the list, so a stored id need not appear in it.
 */
package com.rainy.token.data.proxy

import android.content.Context
import android.content.SharedPreferences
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
 * Scoped as a singleton, so every injection point observes the same models flow and preferences.
 */
@Singleton
class TraeModelProvider @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    @ApplicationContext private val context: Context
) {
    data class TraeModel(val id: String, val label: String? = null)

    private val prefs: SharedPreferences = context.getSharedPreferences("rainytoken_proxy", Context.MODE_PRIVATE)

    /**
     * Seeded with the defaults so collectors have a usable list before any refresh; only
     * refreshFor writes it afterwards.
     */
    private val _models = MutableStateFlow(defaultModels())
    val models: StateFlow<List<TraeModel>> = _models.asStateFlow()

    fun selectedFor(region: ProviderRegion): String {
        /**
         * Any region other than INTL reads the CN key.
         */
        val key = if (region == ProviderRegion.INTL) KEY_MODEL_INTL else KEY_MODEL_CN
        /**
         * With nothing stored, both regions return DEFAULT_MODEL_INTL; the elvis only satisfies
         * getString's nullable return type.
         */
        return prefs.getString(key, DEFAULT_MODEL_INTL) ?: DEFAULT_MODEL_INTL
    }

    fun setSelectedFor(region: ProviderRegion, id: String) {
        // A blank id is ignored, so the previous selection survives empty input.
        if (id.isBlank()) return
        val key = if (region == ProviderRegion.INTL) KEY_MODEL_INTL else KEY_MODEL_CN
        // apply() writes asynchronously and does not report failure.
        prefs.edit().putString(key, id).apply()
    }

    /** 用凭证中的 JWT 拉取 Trae 账号可用模型列表。
     *  forcedRegion 为 null 时回退到凭证里记录的 region。
     *  网络异常或返回为空时保持当前列表不变。 */
    suspend fun refreshFor(forcedRegion: ProviderRegion?): Boolean =
        withContext(Dispatchers.IO) {
            // A missing credential or one of another subtype ends the refresh with false and
            // leaves the list untouched.
            val cred = credentialRepository.get(ServiceType.TRAE, null)
                as? Credential.TraeCredential ?: return@withContext false
            val jwt = cred.jwt.trim().takeIf { it.isNotBlank() } ?: return@withContext false
            // With no forcedRegion, the stored region string is upper-cased and matched to an enum
            // constant; an unknown or empty string gives null.
            val region = forcedRegion
                ?: runCatching { ProviderRegion.valueOf(cred.region.uppercase()) }.getOrNull()
            // A null region counts as non-INTL, so it picks the CN endpoint, origin and "CN"
            // user-region header; a stored "intl" becomes INTL and sends "SG".
            val intl = region == ProviderRegion.INTL
            val baseUrl = if (intl) "https://a0ai-api-sg.byteintlapi.com" else "https://trae-api-cn.mchost.guru"
            val origin = if (intl) "https://solo.trae.ai" else "https://solo.trae.cn"
            // %2C is an encoded comma, so the functions parameter carries three comma-separated
            // names.
            val url = "$baseUrl/api/remote/v1/models" +
                "?functions=solo_agent_remote%2Csolo_work_remote%2Csolo_design_remote" +
                "&show_custom_model=true"
            // linkedMapOf keeps insertion order, so the headers are added in the listed order.
            val headers = linkedMapOf(
                "Authorization" to "Cloud-IDE-JWT $jwt",
                "Content-Type" to "application/json",
                "X-Trae-Client-Type" to "web",
                "X-Preferenced-Language" to "zh-CN",
                "x-user-region" to (if (intl) "SG" else "CN"),
                "Origin" to origin,
                "Referer" to "$origin/",
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
            )
            val request = Request.Builder()
                .url(url)
                .headers(headers.toHeaders())
                .get()
                .build()
            // A non-2xx status, a missing body or any exception thrown by the call all collapse to
            // null; use() closes the response in every case.
            val parsed = try {
                okHttpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) null
                    else resp.body?.string()?.let { parseModelList(it) }
                }
            } catch (_: Exception) {
                null
            }
            // A null or empty result returns false before _models is assigned, so a failed refresh
            // keeps the previous list.
            if (parsed.isNullOrEmpty()) return@withContext false
            _models.value = parsed
            true
        }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Expects an object whose data.list is an array of groups, each with a models array of
     * objects; a root, data or list of another shape returns null, while non-object groups or
     * models are skipped.
     */
    private fun parseModelList(body: String): List<TraeModel>? {
        val root = runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject
            ?: return null
        val data = root["data"] as? JsonObject ?: return null
        val list = data["list"] as? JsonArray ?: return null
        // 提取 list[].models[]（每项含 name/display_name），保持顺序去重
        val seen = LinkedHashMap<String, TraeModel>()
        for (group in list) {
            val groupObj = group as? JsonObject ?: continue
            val models = groupObj["models"] as? JsonArray ?: continue
            for (m in models) {
                val mObj = m as? JsonObject ?: continue
                // The id is the trimmed name; a missing, JSON-null or blank name skips the entry.
                val id = (mObj["name"] as? JsonPrimitive)
                    ?.contentOrNull?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: continue
                // The label falls back from display_name to display_model_name to the id itself,
                // so it is never null here.
                val label = (mObj["display_name"] as? JsonPrimitive)
                    ?.contentOrNull ?: (mObj["display_model_name"] as? JsonPrimitive)?.contentOrNull ?: id
                // A repeated id keeps its first position but takes the later label: "a" labelled A
                // in one group and B in a later group yields a single "a" entry labelled B.
                seen[id] = TraeModel(id, label)
            }
        }
        // Returns null instead of an empty list when no entry was usable, which refreshFor treats
        // as failure.
        return seen.values.toList().takeIf { it.isNotEmpty() }
    }

    companion object {
        private const val KEY_MODEL_CN = "trae_default_model_cn"
        private const val KEY_MODEL_INTL = "trae_default_model_intl"
        /**
         * Also the fallback for the CN selection in selectedFor.
         */
        private const val DEFAULT_MODEL_INTL = "glm-5.2"

        /** 默认模型列表；拉取成功后会被替换。 */
        fun defaultModels(): List<TraeModel> = listOf(
            TraeModel(id = "glm-5.2", label = "GLM-5.2"),
            TraeModel(id = "glm-5.3", label = "GLM-5.3"),
            TraeModel(id = "glm-5.1", label = "GLM-5.1"),
            TraeModel(id = "glm-5", label = "GLM-5"),
            TraeModel(id = "glm-4.7", label = "GLM-4.7"),
            TraeModel(id = "glm-4.6", label = "GLM-4.6"),
            TraeModel(id = "DeepSeek-V4-Pro", label = "DeepSeek-V4-Pro"),
            TraeModel(id = "DeepSeek-V4-Pro-Official", label = "DeepSeek-V4-Pro 正式版"),
            TraeModel(id = "DeepSeek-V4-Flash", label = "DeepSeek-V4-Flash"),
            TraeModel(id = "DeepSeek-V4-Flash-Official", label = "DeepSeek-V4-Flash 正式版"),
            TraeModel(id = "Doubao-Seed-2.1-Pro", label = "Doubao-Seed-2.1-Pro"),
            TraeModel(id = "Doubao-Seed-2.1-Turbo", label = "Doubao-Seed-2.1-Turbo"),
            TraeModel(id = "Doubao-Seed-Code", label = "Doubao-Seed-Code"),
            TraeModel(id = "Doubao-Seed-Evolving", label = "Doubao-Seed-Evolving"),
            TraeModel(id = "qwen-3.7-plus", label = "qwen-3.7-plus"),
            TraeModel(id = "qwen-3.6-plus", label = "qwen-3.6-plus"),
            TraeModel(id = "qwen3.8-max", label = "qwen3.8-max"),
            TraeModel(id = "qwen-3.5", label = "qwen-3.5"),
            TraeModel(id = "qwen3-coder", label = "qwen3-coder"),
            TraeModel(id = "kimi-k2.6", label = "kimi-k2.6"),
            TraeModel(id = "kimi-k3", label = "kimi-k3"),
            TraeModel(id = "kimi-k2.7-code", label = "kimi-k2.7-code"),
            TraeModel(id = "kimi-k2", label = "kimi-k2"),
            TraeModel(id = "kimi-k2.5", label = "kimi-k2.5"),
            TraeModel(id = "minimax-m3", label = "minimax-m3"),
            TraeModel(id = "minimax-m2.7", label = "minimax-m2.7"),
            TraeModel(id = "minimax-m2.1", label = "minimax-m2.1"),
            TraeModel(id = "mimo-v2.5-pro", label = "mimo-v2.5-pro"),
            TraeModel(id = "mimo-v2.5", label = "mimo-v2.5"),
            TraeModel(id = "minimax-m25", label = "minimax-m25"),
            TraeModel(id = "qwen36-35b", label = "qwen36-35b"),
            TraeModel(id = "work", label = "Work（200K 档）")
        )
    }
}
