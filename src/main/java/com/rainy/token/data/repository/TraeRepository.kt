/*
 * Reads an account's credit packs as a balance and performs the daily check-in. Both go through
 * the private call helper, which picks the CN or INTL host and headers from the credential's
 * region. Each public method loads the TraeCredential for the given account, runs on the IO
 * dispatcher and returns a Result. On success, fetchBalance caches the balance and re-saves the
 * credential with a fresh lastVerifiedAt; checkIn saves lastCheckinDate only for SUCCESS or
 * ALREADY. The private JsonObject readers return null for missing or wrong-typed fields instead of
 * throwing.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import java.io.IOException
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Trae 账户：额度包余额与每日签到。
 * 与 TraeModelProvider 相同，用凭证中的 JWT（`Cloud-IDE-JWT`）访问 CN / INTL 两个 API 域名。
 */
@Singleton
class TraeRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val jsonMedia = "application/json".toMediaType()

    /**
     * 查询额度包，合计剩余额度作为余额；每个包写入 extras[[KEY_PACKS]]（JSON 数组，
     * 字段 name/limit/used/remaining/unlimited/work，供详情页的套餐行使用）。
     */
    suspend fun fetchBalance(accountId: String): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        val cred = credentialRepository.get(ServiceType.TRAE, accountId) as? Credential.TraeCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // A null result means call caught an IOException, so it becomes a Network failure with a
        // fixed message.
        val (code, body) = call(cred, "GET", "/api/remote/v1/user/credits")
            ?: return@withContext Result.failure(RepositoryError.Network(IOException("trae 请求失败")))
        // Any non-2xx status stops here, so the body is only parsed for successful responses.
        if (code !in 200..299) return@withContext Result.failure(mapHttpError(code))
        // The hard casts throw inside runCatching in several cases: root, data or packs is missing
        // or of another type, or a pack is not an object. Any of these reports the whole response
        // as one ParseError.
        val packs = runCatching {
            val data = json.parseToJsonElement(body) as JsonObject
            ((data["data"] as JsonObject)["packs"] as JsonArray).map { it as JsonObject }
        }.getOrElse {
            return@withContext Result.failure(
                RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "trae 额度解析失败: ${it.message}"),
            )
        }
        var remaining = 0.0
        var used = 0.0
        var limit = 0.0
        val rows = buildJsonArray {
            for (p in packs) {
                // If longOrNull cannot read the limit, the pack has no known limit and is left out
                // of remaining and limit.
                val packLimit = p.long("limit")
                val packUsed = p.double("used") ?: 0.0
                val unlimited = (p["unlimited"] as? JsonPrimitive)?.booleanOrNull ?: false
                // 无限额度包不计入合计
                var packRemaining: Double? = null
                if (!unlimited && packLimit != null) {
                    // Example: a pack with limit 100 and used 30 adds 70 to remaining and 100 to
                    // limit. An unlimited pack with used 5 adds only to used, for a total of 35. A
                    // pack at used 120 of limit 100 adds 0, not -20.
                    packRemaining = (packLimit - packUsed).coerceAtLeast(0.0)
                    remaining += packRemaining
                    limit += packLimit
                }
                // used counts every pack, including unlimited ones and ones without a limit, so
                // totalSpent can exceed totalQuota.
                used += packUsed
                add(buildJsonObject {
                    put("name", p.text("name") ?: "")
                    put("limit", packLimit)
                    put("used", packUsed)
                    // remaining is written as JSON null for unlimited packs and packs without a
                    // limit, which keeps them distinct from a pack with 0 left.
                    put("remaining", packRemaining)
                    put("unlimited", unlimited)
                    put("work", p.text("type") == "work")
                })
            }
        }
        // totalQuota becomes null when no pack contributed a limit, for example when all packs are
        // unlimited. isValid only means at least one pack was returned.
        val balance = ServiceBalance(
            serviceType = ServiceType.TRAE,
            amount = remaining,
            unit = ServiceConfigProvider.get(ServiceType.TRAE).displayUnit,
            isValid = packs.isNotEmpty(),
            totalSpent = used,
            totalQuota = limit.takeIf { it > 0.0 },
            extras = mapOf(KEY_PACKS to rows.toString()),
        )
        // The balance is cached per account before the credential is re-saved with lastVerifiedAt
        // set to now.
        balanceCache.put(ServiceType.TRAE, balance, accountId)
        credentialRepository.save(cred.copy(lastVerifiedAt = System.currentTimeMillis()), accountId)
        Result.success(balance)
    }

    /**
     * 每日签到（仅 CN）。设备号取 checkinDeviceId，其次 deviceId。
     * 成功或今日已签时记下 lastCheckinDate；401/403 与网络异常返回 failure，其余结果由 [CheckinResult.outcome] 区分。
     */
    suspend fun checkIn(accountId: String): Result<CheckinResult> = withContext(Dispatchers.IO) {
        val cred = credentialRepository.get(ServiceType.TRAE, accountId) as? Credential.TraeCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        // INTL accounts succeed with INTL_UNSUPPORTED, and no request is sent.
        if (isIntl(cred)) return@withContext Result.success(CheckinResult(CheckinOutcome.INTL_UNSUPPORTED))
        // If neither device id is set, an empty device_id is sent.
        val device = cred.checkinDeviceId ?: cred.deviceId ?: ""
        val payload = buildJsonObject { put("device_id", device) }.toString()
        val (httpCode, body) = call(cred, "POST", "/api/remote/v1/user/checkin", payload)
            ?: return@withContext Result.failure(RepositoryError.Network(IOException("trae 签到请求失败")))
        // Only 401 and 403 fail this way; other statuses go on so the body's business code can be
        // read.
        if (httpCode == 401 || httpCode == 403) return@withContext Result.failure(RepositoryError.InvalidCredential())
        val root = runCatching { json.parseToJsonElement(body) as JsonObject }.getOrNull()
        val code = root?.long("code") ?: -1L
        // The first non-blank of message or msg is used. If the body isn't a JSON object, code
        // stays -1, message empty and points 0.
        val message = root?.text("message", "msg") ?: ""
        val points = (root?.get("data") as? JsonObject)?.long("points") ?: 0L
        DebugLog.i(TAG, "checkIn: http=$httpCode code=$code msg=$message")
        // Branch order matters. 429 and 5xx are RETRYABLE even when the body is unreadable, and
        // only after that does an unparsable body fail. For any other status, 4xx included, the
        // outcome follows the business code, so a code of 0 counts as SUCCESS.
        val result = when {
            // 限流与服务端错误稍后可重试
            httpCode == 429 || httpCode >= 500 -> CheckinResult(CheckinOutcome.RETRYABLE, code = code, message = message)
            root == null -> return@withContext Result.failure(
                RepositoryError.ParseError(RepositoryError.ParseErrorReason.NOT_JSON_OBJECT, "trae 签到响应无法解析"),
            )
            code == 0L -> CheckinResult(CheckinOutcome.SUCCESS, points, code, message)
            code == CODE_ALREADY -> CheckinResult(CheckinOutcome.ALREADY, code = code, message = message)
            code == CODE_DEVICE_BLOCKED -> CheckinResult(CheckinOutcome.DEVICE_BLOCKED, code = code, message = message)
            else -> CheckinResult(CheckinOutcome.FAILED, code = code, message = message)
        }
        // lastCheckinDate uses LocalDate.now() in the device's default time zone, printed as
        // yyyy-MM-dd.
        if (result.outcome == CheckinOutcome.SUCCESS || result.outcome == CheckinOutcome.ALREADY) {
            credentialRepository.save(
                cred.copy(lastCheckinDate = LocalDate.now().toString(), lastVerifiedAt = System.currentTimeMillis()),
                accountId,
            )
        }
        Result.success(result)
    }

    private fun isIntl(cred: Credential.TraeCredential) = cred.region.equals("INTL", ignoreCase = true)

    /** 发出带 JWT 的请求，返回 (HTTP 状态码, 响应体)；网络异常返回 null。 */
    private fun call(cred: Credential.TraeCredential, method: String, path: String, payload: String? = null): Pair<Int, String>? {
        val intl = isIntl(cred)
        // The region decides three things together: the base host, Origin and Referer, and the
        // x-user-region header.
        val baseUrl = if (intl) "https://a0ai-api-sg.byteintlapi.com" else "https://trae-api-cn.mchost.guru"
        val origin = if (intl) "https://solo.trae.ai" else "https://solo.trae.cn"
        val headers = linkedMapOf(
            "Authorization" to "Cloud-IDE-JWT ${cred.jwt.trim()}",
            "Content-Type" to "application/json",
            "X-Trae-Client-Type" to "web",
            "x-user-region" to (if (intl) "SG" else "CN"),
            "Origin" to origin,
            "Referer" to "$origin/",
        )
        val request = Request.Builder()
            .url("$baseUrl$path")
            .headers(headers.toHeaders())
            .method(method, payload?.toRequestBody(jsonMedia))
            .build()
        return try {
            // The body is read inside use so the response is closed. Every status, errors
            // included, is returned for the caller to interpret.
            okHttpClient.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: IOException) {
            DebugLog.w(TAG, "请求异常: path=$path err=${e.message}")
            null
        }
    }

    /**
     * Statuses outside 401, 403, 429 and 5xx, such as 404, become Unknown with no cause.
     */
    private fun mapHttpError(code: Int): RepositoryError = when {
        code == 401 || code == 403 -> RepositoryError.InvalidCredential()
        code == 429 -> RepositoryError.RateLimited()
        code in 500..599 -> RepositoryError.ServerError(code)
        else -> RepositoryError.Unknown()
    }

    /**
     * Keys are tried in order, and blank values are skipped like missing ones.
     */
    private fun JsonObject.text(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.contentOrNull?.takeIf { v -> v.isNotBlank() } }

    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

    /** 签到结果。 */
    enum class CheckinOutcome {
        /** 本次签到成功 */
        SUCCESS,
        /** 今日已签到 */
        ALREADY,
        /** 设备被风控拦截，需换签到设备号 */
        DEVICE_BLOCKED,
        /** 限流或服务端错误，稍后重试 */
        RETRYABLE,
        /** 国际版不支持签到 */
        INTL_UNSUPPORTED,
        /** 其它业务失败 */
        FAILED,
    }

    /** [points] 为本次获得的积分，[code] 为服务端业务码（未知为 -1），[message] 为服务端提示。 */
    data class CheckinResult(
        val outcome: CheckinOutcome,
        val points: Long = 0,
        val code: Long = -1,
        val message: String = "",
    )

    /**
     * CODE_ALREADY and CODE_DEVICE_BLOCKED are the business codes that checkIn maps to ALREADY and
     * DEVICE_BLOCKED. KEY_PACKS is the extras key that holds the packs JSON.
     */
    companion object {
        const val KEY_PACKS = "trae_packs"
        const val TAG = "Trae"
        const val CODE_ALREADY = 20001L
        const val CODE_DEVICE_BLOCKED = 20002L
    }
}
