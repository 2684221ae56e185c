/*
 * Reads the credit balance of a metered account and runs a daily check-in over HTTP, using a
 * stored bearer credential. When the server answers 401 or 403, the credential is refreshed and
 * saved again. fetchBalance makes up to three requests, moving from the summary endpoint to the
 * resource-list endpoint after a 404. It then folds the packages into a ServiceBalance, merges
 * detail from a second resource-list call, caches the result and stamps the credential as
 * verified. The check-in methods go through authedPost, which retries once after a refresh and
 * hands back any rotated credential for the caller to persist. All parsers accept several key
 * spellings and an optional "data" wrapper.
 */
package com.rainy.token.data.repository

import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class WorkBuddyRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache,
) {
    /**
     * Unknown response fields are ignored, so extra server fields do not make parsing throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val jsonMedia = "application/json".toMediaType()

    // codebuddy.cn 资源列表接口的固定查询体
    private val codebuddyBody: String = buildJsonObject {
        // The body is serialized to a string once at construction and reused unchanged by
        // codebuddyRequest and fetchResourceDetailExtras.
        put("PageNumber", 1)
        put("PageSize", 100)
        put("ProductCode", "p_tcaca")
        put("Status", buildJsonArray {
            add(JsonPrimitive(0))
            add(JsonPrimitive(3))
        })
        put("Channel", "P")
        put("Unsubmitted", false)
        put("Unit", "")
        put("QueryResourceId", buildJsonArray { })
    }.toString()

    /**
     * Runs on the IO dispatcher because every OkHttp call below is a blocking execute().
     */
    suspend fun fetchBalance(accountId: String? = null): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // A missing credential and a credential of another subtype both end as InvalidCredential
        // before any request is sent.
        val credential = credentialRepository.get(ServiceType.WORKBUDDY, accountId)
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        if (credential !is Credential.WorkBuddyCredential) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }

        // latest tracks the newest saved credential, so the final save stamps lastVerifiedAt on
        // the rotated tokens rather than on the stale ones.
        var latest: Credential.WorkBuddyCredential = credential
        var access = credential.accessToken
        var refresh = credential.refreshToken
        var hostMode = 0 // 0=workbuddy.cn 摘要, 1=codebuddy.cn 资源列表
        // Three attempts cover the longest expected path, for example 401 then refresh, then 404
        // then host switch, then success. If all three iterations end in continue, the loop exits
        // with lastBody still empty and the result is the EMPTY_BODY parse error, not an auth
        // error.
        var attempts = 0
        var lastBody = ""

        while (attempts < 3) {
            attempts++
            val request = if (hostMode == 0) summaryRequest(access) else codebuddyRequest(access)
            val resp = try {
                okHttpClient.newCall(request).execute()
            } catch (e: IOException) {
                return@withContext Result.failure(RepositoryError.Network(e))
            } catch (e: Throwable) {
                return@withContext Result.failure(RepositoryError.Unknown(e))
            }
            val code = resp.code
            // A failed body read becomes an empty string. The response is closed before branching,
            // so a continue does not leave the connection open.
            val text = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
            resp.close()
            if (code !in 200..299) {
                when (code) {
                    401, 403 -> {
                        // A network failure during refresh is reported as Network. A refused or
                        // unparseable refresh returns null and is reported as InvalidCredential.
                        val refreshed = try { tryRefresh(refresh) } catch (e: IOException) { return@withContext Result.failure(RepositoryError.Network(e)) }
                            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
                        // expiresIn is in seconds. For example, 7200 gives now plus 7,200,000 ms.
                        // When it is 0, the old expiry is kept, but it is raised to at least now.
                        val rotated = credential.copy(
                            accessToken = refreshed.accessToken,
                            refreshToken = refreshed.refreshToken,
                            expiresAt = if (refreshed.expiresIn > 0L) System.currentTimeMillis() + refreshed.expiresIn * 1000 else credential.expiresAt.coerceAtLeast(System.currentTimeMillis()),
                        )
                        // The rotated tokens are saved at once, so a new refresh token is kept
                        // even if a later step of this call fails.
                        credentialRepository.save(rotated, accountId)
                        latest = rotated
                        access = refreshed.accessToken
                        refresh = refreshed.refreshToken
                        // The retry keeps the current hostMode, so a refresh while on the
                        // resource-list endpoint retries that same endpoint.
                        continue
                    }
                    404 -> {
                        // 摘要接口不存在时换到 codebuddy.cn 资源列表再试一次
                        if (hostMode == 0) {
                            // The switch happens only once. A 404 from the resource-list endpoint
                            // falls through to mapHttpError, which returns Unknown.
                            hostMode = 1
                            continue
                        }
                        return@withContext Result.failure(mapHttpError(code, text))
                    }
                    else -> return@withContext Result.failure(mapHttpError(code, text))
                }
            }
            // Only a 2xx response reaches this point. Its body is kept for parsing and the loop
            // stops.
            lastBody = text
            break
        }

        if (lastBody.isBlank()) {
            return@withContext Result.failure(
                RepositoryError.ParseError(RepositoryError.ParseErrorReason.EMPTY_BODY, "workbuddy 响应为空"),
            )
        }
        // parseResource throws when no package array is found, and that is reported as
        // MALFORMED_RESPONSE.
        val parsed = runCatching { parseResource(lastBody) }.getOrElse { e ->
            return@withContext Result.failure(
                RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "workbuddy 资源解析失败: ${e.message}"),
            )
        }
        // The detail call uses the possibly refreshed token but never refreshes on its own. Any
        // failure, including a parse exception, only drops the extra fields.
        val detailExtras = runCatching { fetchResourceDetailExtras(access) }.getOrNull()
        // On a key clash the detail map wins. For example, its KEY_DETAIL_RAW replaces the one
        // built by parseResource.
        val mergedExtras = if (detailExtras != null) parsed.extras + detailExtras else parsed.extras
        // A zero used or total is passed as null. The boolean is true when either the remaining or
        // the total credits are above zero.
        val balance = ServiceBalance(
            ServiceType.WORKBUDDY,
            parsed.amount,
            parsed.unit ?: "Credits",
            parsed.amount > 0.0 || parsed.size > 0.0,
            parsed.used.takeIf { it > 0.0 },
            parsed.size.takeIf { it > 0.0 },
            extras = mergedExtras,
        )
        // The cache is written before the credential is stamped as verified. Both use the same
        // accountId.
        balanceCache.put(ServiceType.WORKBUDDY, balance, accountId)
        credentialRepository.save(latest.copy(lastVerifiedAt = System.currentTimeMillis()), accountId)
        Result.success(balance)
    }

    /**
     * 查询签到活动状态，依次尝试 checkin-activity-status 与 checkin-status，取第一个 2xx 响应解析。
     */
    suspend fun fetchCheckinStatus(accountId: String? = null): Result<CheckinStatus> = withContext(Dispatchers.IO) {
        val cred = credentialRepository.get(ServiceType.WORKBUDDY, accountId)
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        if (cred !is Credential.WorkBuddyCredential) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        // The paths are tried in order. A null result means no path gave a 2xx, and that is
        // reported as Unknown.
        val body = authedPostFirstSuccessful(cred, accountId, paths = arrayOf("/v2/billing/meter/checkin-activity-status", "/v2/billing/meter/checkin-status"))
            ?: return@withContext Result.failure(RepositoryError.Unknown())
        // A body that is not a JSON object fails inside parseCheckin and becomes
        // MALFORMED_RESPONSE.
        runCatching { parseCheckin(body) }.fold(
            onSuccess = { Result.success(it) },
            onFailure = {
                Result.failure(RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "workbuddy checkin status 解析失败: ${it.message}"))
            },
        )
    }

    /**
     * 触发每日签到（POST），之后重抓一次状态返回；
     * 业务码 10001 或 msg 表示已签过时视作已签到。
     */
    suspend fun checkIn(accountId: String? = null): Result<CheckinStatus> = withContext(Dispatchers.IO) {
        val cred = credentialRepository.get(ServiceType.WORKBUDDY, accountId)
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential())
        if (cred !is Credential.WorkBuddyCredential) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        // On success the credential is stamped as verified. A non-2xx reply with a body is still
        // parsed, because a business-level "already checked in" may arrive with an error status.
        val body = when (val first = authedPost(cred, "/v2/billing/meter/daily-checkin")) {
            is AuthedPostResult.Ok -> { persistCheckinOutcome(cred, accountId, first.rotatedCredential); first.body }
            is AuthedPostResult.Failed -> {
                // 401/403 可能已刷新→先落盘轮转凭证
                first.rotatedCredential?.let { persistCheckinOutcome(cred, accountId, it) }
                // 拿到 HTTP 响应（即使非 2xx）→ 继续解析；空（网络异常/刷新失败）→ Unknown
                if (first.body.isBlank()) return@withContext Result.failure(RepositoryError.Unknown())
                first.body
            }
        }
        // The business code is read from the top level first, then from data. A non-JSON body, a
        // missing code or a non-integer code all yield -1.
        val code = runCatching {
            val b = json.parseToJsonElement(body).jsonObject
            b.scalar("code", "Code")?.toLongOrNull() ?: (b["data"] as? JsonObject)?.scalar("code", "Code")?.toLongOrNull()
        }.getOrNull() ?: -1L
        // The message is looked up with the same top-level-then-data order. If no message is
        // found, it is an empty string.
        val msg = runCatching {
            val b = json.parseToJsonElement(body).jsonObject
            b.scalar("msg", "message", "Message") ?: (b["data"] as? JsonObject)?.scalar("msg", "message", "Message")
        }.getOrNull() ?: ""
        // Status is fetched again after the post whatever the outcome. A failed fetch leaves null,
        // and the synthetic statuses below are used instead.
        val statusAfter = fetchCheckinStatus(accountId).getOrNull()
        val lowerMsg = msg.lowercase(Locale.ROOT)
        // Besides code 10001, the message is matched against Chinese markers and,
        // case-insensitively, the English words already, checked and claimed.
        val already = code == 10001L || msg.contains("已签") || msg.contains("已经签到") || msg.contains("今日") ||
            lowerMsg.contains("already") || lowerMsg.contains("checked") || lowerMsg.contains("claimed")
        val statusInfo = if (statusAfter != null) " checked=${statusAfter.todayCheckedIn}/streak=${statusAfter.streakDays}" else ""
        DebugLog.i(TAG, "checkIn 判定: code=$code msg=$msg already=$already statusOk=${statusAfter != null}$statusInfo")
        // The order matters. Code 0 wins over the message check. A message that matches but has no
        // fresh status still counts as ALREADY. Only when the status was fetched is an unmatched
        // reply reported as FAILED, carrying the server message.
        when {
            // When the status fetch failed after a code 0 reply, a synthetic status with a streak
            // of 1 and zero credits is returned.
            code == 0L ->
                Result.success((statusAfter ?: CheckinStatus(active = true, todayCheckedIn = true,
                    streakDays = 1, dailyCredit = 0, todayCredit = 0, activityName = "")).copy(outcome = CheckinOutcome.SUCCESS))
            // The synthetic ALREADY status uses a streak of 0 because the real streak is unknown.
            already ->
                Result.success((statusAfter ?: CheckinStatus(active = true, todayCheckedIn = true,
                    streakDays = 0, dailyCredit = 0, todayCredit = 0, activityName = "")).copy(outcome = CheckinOutcome.ALREADY))
            statusAfter != null ->
                Result.success(statusAfter.copy(message = msg, outcome = CheckinOutcome.FAILED))
            else -> Result.failure(RepositoryError.Unknown())
        }
    }

    /**
     * Returns null on any non-2xx status, any thrown error or a blank body, so the caller can
     * treat the detail as optional.
     */
    private fun fetchResourceDetailExtras(accessToken: String): Map<String, String>? {
        val request = Request.Builder()
            .url("https://www.codebuddy.cn/v2/billing/meter/get-user-resource")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .post(codebuddyBody.toRequestBody(jsonMedia))
            .build()
        val body = try {
            // use closes the response on every path, including the early return on a non-2xx
            // status.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string().orEmpty()
            }
        } catch (e: Throwable) {
            return null
        }
        if (body.isBlank()) return null
        return parseResourceDetail(body)
    }

    private fun summaryRequest(accessToken: String): Request {
        // The summary endpoint gets an empty JSON object as its body and, unlike the other
        // requests, no Accept header.
        val content = "{}".toRequestBody(jsonMedia)
        return Request.Builder()
            .url("https://www.workbuddy.cn/billing/meter/get-user-resource-summary")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .post(content)
            .build()
    }

    private fun codebuddyRequest(accessToken: String): Request {
        return Request.Builder()
            .url("https://www.codebuddy.cn/v2/billing/meter/get-user-resource")
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Content-Type", "application/json")
            .post(codebuddyBody.toRequestBody(jsonMedia))
            .build()
    }

    /**
     * Returns null for a non-2xx reply, for a missing access token or for an unparseable body. It
     * rethrows only IOException.
     */
    private fun tryRefresh(refreshToken: String): RefreshedWorkBuddy? {
        val content = "{}".toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("https://copilot.tencent.com/v2/plugin/auth/token/refresh")
            .addHeader("X-Refresh-Token", refreshToken)
            .post(content)
            .build()
        return try {
            okHttpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val root = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
                // Each token is looked for at the top level and then under data. A blank value
                // counts as missing.
                val accessToken = root.readToken("access_token", "accessToken")
                    ?: root["data"]?.jsonObject?.readToken("access_token", "accessToken")
                    ?: return@use null
                // When no new refresh token is returned, the old one is kept so the next refresh
                // can still be tried.
                val newRefreshToken = root.readToken("refresh_token", "refreshToken")
                    ?: root["data"]?.jsonObject?.readToken("refresh_token", "refreshToken")
                    ?: refreshToken
                // expires_in is read only from the top level. If it is absent, 0 makes the caller
                // keep the previous expiry.
                val expiresIn = root["expires_in"]?.jsonPrimitive?.longOrNull ?: 0L
                RefreshedWorkBuddy(accessToken, newRefreshToken, expiresIn)
            }
        } catch (e: IOException) {
            // A network failure is passed on, so it is not taken for a refused refresh token.
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    private fun JsonObject.readToken(vararg keys: String): String? {
        // Returns the first non-blank value in key order. The early return leaves the forEach
        // lambda and the whole function.
        keys.forEach { key -> this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it } }
        return null
    }

    /**
     * 把 codebuddy.cn 资源 API 响应精简成结构化 Accounts 数组（写入 [KEY_DETAIL_RAW]），
     * 并尽量识别出当前套餐代码（写入 [KEY_PLAN_CODE]）。
     */
    private fun parseResourceDetail(body: String): Map<String, String>? {
        // A body that is not a JSON object returns null rather than throwing.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        // 载荷可能嵌套在 data.Response.Data 下
        val source = root["data"]?.jsonObject?.let { data ->
            (data["Response"] as? JsonObject)?.let { it["Data"] as? JsonObject } ?: data
        } ?: root
        // Without an Accounts array there is nothing to report. A non-object element makes
        // jsonObject throw, and fetchBalance catches that.
        val accounts = source["Accounts"]?.jsonArray ?: return null
        val list = accounts.mapNotNull { it.jsonObject.takeIf { obj -> obj.isNotEmpty() } }
        if (list.isEmpty()) return null
        val out = LinkedHashMap<String, String>()

        val detail = buildJsonArray {
            for (acc in list) {
                // An account is skipped when it has no PackageCode, or when none of its
                // remaining-capacity fields is present.
                val code = acc.scalar("PackageCode") ?: continue
                val name = acc.scalar("PackageName") ?: code
                // The precise string is preferred and copied as-is. Otherwise the first numeric
                // field is formatted by trimNum.
                val remain = acc.scalar("CycleCapacityRemainPrecise")
                    ?: acc.number("CycleCapacityRemain", "CapacityRemainPrecise", "CapacityRemain")?.let { trimNum(it) }
                    ?: continue
                val used = acc.scalar("CycleCapacityUsedPrecise")
                    ?: acc.number("CycleCapacityUsed", "CapacityUsedPrecise", "CapacityUsed")?.let { trimNum(it) }
                    ?: "0"
                val size = acc.scalar("CycleCapacitySizePrecise")
                    ?: acc.number("CycleCapacitySize", "CapacitySizePrecise", "CapacitySize")?.let { trimNum(it) }
                    ?: "0"
                val cycleEnd = acc.scalar("CycleEndTime")?.takeIf { it.isNotBlank() }
                val expiredAt = acc.scalar("ExpiredTime")?.takeIf { it.isNotBlank() }
                // A missing Status is written as -1.
                val status = acc.number("Status")?.toInt()
                add(buildJsonObject {
                    put("code", JsonPrimitive(code))
                    put("name", JsonPrimitive(name))
                    put("remain", JsonPrimitive(remain))
                    put("used", JsonPrimitive(used))
                    put("total", JsonPrimitive(size))
                    put("cycleEnd", JsonPrimitive(cycleEnd ?: ""))
                    put("expireAt", JsonPrimitive(expiredAt ?: ""))
                    put("status", JsonPrimitive(status ?: -1))
                })
            }
        }
        // If every account was skipped, null is returned, so no empty detail array is stored.
        if (detail.isEmpty()) return null
        out[KEY_DETAIL_RAW] = detail.toString()

        // 套餐代码：只出现一次、名称不含"裂变"/"奖励"的包里代码最小的那个
        val groups = list.groupBy { it.scalar("PackageCode") ?: "" }.filterKeys { it.isNotBlank() }
        // Candidates are codes that occur exactly once, whose package name is present and contains
        // neither excluded word. The smallest code in string order wins. For example, with A
        // twice, B once and C once but with an excluded word, the result is B.
        val planCode = groups.entries
            .filter { it.value.size == 1 }
            .filter { entry ->
                val packageName = list.firstOrNull { it.scalar("PackageCode") == entry.key }?.scalar("PackageName")
                packageName != null && !packageName.contains("裂变") && !packageName.contains("奖励")
            }
            .minByOrNull { it.key }
            ?.key
        if (planCode != null) out[KEY_PLAN_CODE] = planCode
        return out
    }

    private fun parseResource(body: String): ParsedWorkBuddy {
        val root = json.parseToJsonElement(body).jsonObject
        // Fields are read from data when it is present, otherwise from the root itself.
        val data = root["data"]?.jsonObject ?: root
        // Packages under data is preferred, then Accounts under data, then Packages at the root.
        val packages = data["Packages"]?.jsonArray
            ?: data["Accounts"]?.jsonArray
            ?: root["Packages"]?.jsonArray
        val list = packages?.mapNotNull { it.jsonObject.takeIf { obj -> obj.isNotEmpty() } } ?: emptyList()
        if (list.isEmpty()) {
            throw IllegalArgumentException("workbuddy 响应无 Packages/Accounts 数据")
        }
        var amount = 0.0
        var used = 0.0
        var size = 0.0
        var frozen = 0.0
        var unitRaw: String? = null
        val extras = LinkedHashMap<String, String>()
        val detail = buildJsonArray {
            // Only the first 20 packages feed the sums and the detail array. The "packages" count
            // below still uses the full list size.
            for (obj in list.take(20)) {
                // A missing number counts as 0. For example, packages with 100 and 50.5 remaining
                // give an amount of 150.5.
                val remain = obj.number("CycleRemainCapacity", "CycleCapacityRemain", "Remain", "balance") ?: 0.0
                val usedValue = obj.number("CycleUsedCapacity", "CycleCapacityUsed", "Used") ?: 0.0
                val total = obj.number("CycleTotalCapacity", "CycleCapacitySize", "Size", "Total") ?: 0.0
                val frozenValue = obj.number("CycleFrozenCapacity", "Frozen") ?: 0.0
                amount += remain
                used += usedValue
                size += total
                frozen += frozenValue
                // The unit comes from the first package that has one, and later packages do not
                // change it.
                unitRaw = unitRaw ?: obj.scalar("CapacityUnit", "unit", "currency", "Unit")
                val name = obj.scalar("ProductName", "PackageCode", "ResourceName", "name", "ResourceId")
                // At most three per-package lines are added. Each line uses the unit known so far,
                // falling back to Credits.
                if (!name.isNullOrBlank() && extras.size < 3) {
                    extras[name] = "${trimNum(remain)} ${normalizeUnit(unitRaw) ?: "Credits"}"
                }
                add(buildJsonObject {
                    put("name", JsonPrimitive(name ?: ""))
                    put("code", JsonPrimitive(obj.scalar("PackageCode", "ResourceCode", "Code") ?: ""))
                    put("remain", JsonPrimitive(trimNum(remain)))
                    put("used", JsonPrimitive(trimNum(usedValue)))
                    put("total", JsonPrimitive(trimNum(total)))
                    // timeField formats epoch values and passes textual dates through unchanged. A
                    // missing time is stored as an empty string.
                    put("expireAt", JsonPrimitive(obj.timeField("ExpireTime", "ExpireAt", "ExpiredAt", "InvalidTime", "ExpireDate") ?: ""))
                    put("cycleReset", JsonPrimitive(obj.timeField("NextResetTime", "CycleResetTime", "NextCycleTime", "ResetTime", "ResetAt") ?: ""))
                })
            }
        }
        if (list.size > 0) {
            extras["packages"] = list.size.toString()
        }
        if (frozen > 0.0) {
            // frozen is only reported when positive. It is not subtracted from the amount.
            extras["frozen"] = trimNum(frozen)
        }
        extras[KEY_DETAIL_RAW] = detail.toString()
        // IsPaidUser is copied as raw text, so a JSON boolean is stored as "true" or "false".
        data["IsPaidUser"]?.jsonPrimitive?.contentOrNull?.let { extras["is_paid_user"] = it }
        // A blank subscription code adds neither the flag nor the code.
        data["SubscriptionPackageCode"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let {
            extras["subscription"] = "true"
            extras["subscription_code"] = it
        }
        return ParsedWorkBuddy(amount, used, size, normalizeUnit(unitRaw), extras)
    }

    private fun normalizeUnit(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Only the case of "credits" is normalized. For example, "CREDITS" becomes "Credits" and
        // "points" is kept as-is.
        return if (raw.equals("credits", ignoreCase = true)) "Credits" else raw
    }

    /**
     * Gives a plain string with no exponent or trailing zeros. For example, 150.50 gives "150.5",
     * 100.0 gives "100" and 1.0E7 gives "10000000".
     */
    private fun trimNum(v: Double): String = BigDecimal.valueOf(v).stripTrailingZeros().toPlainString()

    /**
     * Returns the first key whose value parses as a number, so quoted numbers are accepted and
     * non-numeric values fall through to the next key.
     */
    private fun JsonObject.number(vararg keys: String): Double? {
        for (key in keys) {
            this[key]?.jsonPrimitive?.doubleOrNull?.let { return it }
            this[key]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Blank values are skipped, so a present but empty field lets the next key be used.
     */
    private fun JsonObject.scalar(vararg keys: String): String? {
        keys.forEach { key -> this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it } }
        return null
    }

    /**
     * The first key with a non-blank value decides the result, and later keys are not tried. A
     * positive number is formatted in the device time zone, while any other text is returned
     * unchanged.
     */
    private fun JsonObject.timeField(vararg keys: String): String? {
        for (key in keys) {
            val prim = this[key]?.jsonPrimitive ?: continue
            val text = prim.contentOrNull?.takeIf { it.isNotBlank() } ?: continue
            val numeric = prim.doubleOrNull?.takeIf { it > 0.0 }
            if (numeric != null) {
                // 大于 1e12 视为毫秒时间戳，否则按秒
                val millis = if (numeric > 1E12) numeric.toLong() else (1000 * numeric).toLong()
                return runCatching {
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
                }.getOrNull()
            }
            return text
        }
        return null
    }

    /**
     * Makes at most two attempts, refreshing between them only after a 401 or 403 on the first.
     * The rotated credential is returned rather than saved here, which leaves persistence to the
     * suspend callers.
     */
    private fun authedPost(credential: Credential.WorkBuddyCredential, path: String): AuthedPostResult {
        var access = credential.accessToken
        var refresh = credential.refreshToken
        var rotated: Credential.WorkBuddyCredential? = null
        for (attempt in 0 until 2) {
            val request = Request.Builder()
                .url("https://www.codebuddy.cn$path")
                .addHeader("Authorization", "Bearer $access")
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .post("{}".toRequestBody(jsonMedia))
                .build()
            val response = try {
                okHttpClient.newCall(request).execute()
            } catch (e: Throwable) {
                DebugLog.w(TAG, "authedPost 异常: path=$path err=${e::class.simpleName}: ${e.message}")
                // A thrown call gives Failed with an empty body, which checkIn treats as Unknown.
                return AuthedPostResult.Failed(rotated)
            }
            val code = response.code
            val text = runCatching { response.body?.string().orEmpty() }.getOrDefault("")
            response.close()
            DebugLog.i(TAG, "authedPost: path=$path attempt=$attempt http=$code body=${text.take(200)}")
            if (code in 200..299) {
                return AuthedPostResult.Ok(text, rotated)
            }
            // Any other non-2xx status, or any failure on the second attempt, returns the body so
            // the caller can still read a business code.
            if ((code != 401 && code != 403) || attempt != 0) {
                return AuthedPostResult.Failed(rotated, text)
            }
            // runCatching also absorbs the IOException that tryRefresh rethrows, so here a network
            // failure during refresh ends like a refused refresh.
            val refreshed = runCatching { tryRefresh(refresh) }.getOrNull() ?: return AuthedPostResult.Failed(rotated)
            val expiresAt = if (refreshed.expiresIn > 0L) System.currentTimeMillis() + refreshed.expiresIn * 1000
                else credential.expiresAt.coerceAtLeast(System.currentTimeMillis())
            // The copy is made from the credential passed in, with only the tokens and the expiry
            // replaced. The expiry rule matches the one in fetchBalance.
            rotated = credential.copy(
                accessToken = refreshed.accessToken,
                refreshToken = refreshed.refreshToken,
                expiresAt = expiresAt,
            )
            access = refreshed.accessToken
            refresh = refreshed.refreshToken
        }
        return AuthedPostResult.Failed(rotated)
    }

    /**
     * Returns the first 2xx body in path order, or null. A credential rotated on one path is saved
     * and then used for the next path.
     */
    private suspend fun authedPostFirstSuccessful(
        credential: Credential.WorkBuddyCredential,
        accountId: String?,
        paths: Array<String>,
    ): String? {
        var current = credential
        for (path in paths) {
            when (val r = authedPost(current, path)) {
                is AuthedPostResult.Ok -> {
                    persistCheckinOutcome(current, accountId, r.rotatedCredential)
                    return r.body
                }
                is AuthedPostResult.Failed -> {
                    if (r.rotatedCredential != null) {
                        persistCheckinOutcome(credential, accountId, r.rotatedCredential)
                        current = r.rotatedCredential
                    }
                }
            }
        }
        return null
    }

    private suspend fun persistCheckinOutcome(
        credential: Credential.WorkBuddyCredential,
        accountId: String?,
        rotated: Credential.WorkBuddyCredential?,
    ) {
        // The rotated credential is saved when one exists. Otherwise the original is saved again,
        // so a success without refresh still updates lastVerifiedAt.
        val base = rotated ?: credential
        credentialRepository.save(base.copy(lastVerifiedAt = System.currentTimeMillis()), accountId)
    }

    // 401/403=凭证失效、429=限流、423 与 5xx=服务端错误，其余归为未知
    private fun mapHttpError(code: Int, body: String): RepositoryError = when {
        code == 401 || code == 403 -> RepositoryError.InvalidCredential()
        code == 429 -> RepositoryError.RateLimited()
        code == 423 -> RepositoryError.ServerError(code)
        code in 500..599 -> RepositoryError.ServerError(code)
        else -> RepositoryError.Unknown()
    }

    /** authedPost 结果：响应体 + 中途刷新得到的轮转凭证，供调用方落盘。 */
    private sealed interface AuthedPostResult {
        /**
         * Non-null only when a refresh succeeded during that authedPost call.
         */
        val rotatedCredential: Credential.WorkBuddyCredential?

        data class Ok(val body: String, override val rotatedCredential: Credential.WorkBuddyCredential?) : AuthedPostResult

        /** 非 2xx 或 401/403 刷新失败。[body] 为最后一次非 2xx 的响应，网络异常或刷新失败时为空。 */
        data class Failed(override val rotatedCredential: Credential.WorkBuddyCredential?, val body: String = "") : AuthedPostResult
    }

    /** 签到结果。 */
    enum class CheckinOutcome {
        /** 仅状态查询，未触发领取 */
        QUERY,
        /** 本次领取成功（服务端 code=0） */
        SUCCESS,
        /** 本次已领取（服务端 code=10001 / msg 含“已签”/今日） */
        ALREADY,
        /** 领取失败（非 0 且非已领） */
        FAILED,
    }

    /**
     * The status parsed from the check-in endpoints. checkIn adds the message and outcome through
     * copy.
     */
    data class CheckinStatus(
        val active: Boolean,
        val todayCheckedIn: Boolean,
        val streakDays: Long,
        val dailyCredit: Long,
        val todayCredit: Long,
        val activityName: String,
        /** 签到失败时服务端返回的 msg，状态查询时为空 */
        val message: String = "",
        /** 本次签到结果，默认 QUERY=纯状态查询 */
        val outcome: CheckinOutcome = CheckinOutcome.QUERY,
    )

    /**
     * The amount, used and size values are sums over the first 20 packages. The unit is already
     * normalized or null.
     */
    private data class ParsedWorkBuddy(
        val amount: Double,
        val used: Double,
        val size: Double,
        val unit: String?,
        val extras: Map<String, String>,
    )

    /**
     * expiresIn is in seconds, as the callers multiply it by 1000. It is 0 when the server gave
     * none.
     */
    private data class RefreshedWorkBuddy(val accessToken: String, val refreshToken: String, val expiresIn: Long)

    companion object {
        const val KEY_DETAIL_RAW = "wb_detail_raw"
        const val KEY_PLAN_CODE = "wb_plan_code"
        const val TAG = "WorkBuddy"
        /**
         * A separate parser is kept here because parseCheckin lives in the companion and cannot
         * reach the instance json.
         */
        private val parseJson = Json { ignoreUnknownKeys = true }

        /**
         * Missing fields get defaults, so any JSON object parses. active defaults to true, and the
         * counts default to 0. Only a case-insensitive "true" sets a boolean, so "1" reads as
         * false.
         */
        internal fun parseCheckin(body: String): CheckinStatus {
            val root = parseJson.parseToJsonElement(body).jsonObject
            val obj = root["data"]?.jsonObject ?: root
            return CheckinStatus(
                active = obj.scalar("active", "Active")?.toBoolean() ?: true,
                todayCheckedIn = obj.scalar("today_checked_in", "todayCheckedIn")?.toBoolean() ?: false,
                streakDays = obj.longOr("streak_days", "streakDays") ?: 0L,
                dailyCredit = obj.longOr("daily_credit", "dailyCredit") ?: 0L,
                todayCredit = obj.longOr("today_credit", "todayCredit") ?: 0L,
                activityName = obj.scalar("activity_name", "activityName", "theme_name") ?: "",
            )
        }

        private fun JsonObject.scalar(vararg keys: String): String? {
            keys.forEach { key -> this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }?.let { return it } }
            return null
        }

        /**
         * Only whole numbers are accepted. For example, "3" gives 3, while "3.0" is skipped and
         * the next key is tried.
         */
        private fun JsonObject.longOr(vararg keys: String): Long? {
            for (key in keys) {
                this[key]?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.let { return it }
            }
            return null
        }
    }
}
