package com.rainy.token.data.repository

import android.util.Log
import com.rainy.token.BuildConfig
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.model.Sub2DailyUsage
import com.rainy.token.domain.model.Sub2ModelStat
import com.rainy.token.domain.model.Sub2UsageDetail
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sub2API 用量数据源（Repository for Sub2API panel communication）。
 *
 * 存有面板 JWT（[Credential.Sub2ApiCredential.authToken]）时走面板鉴权（带自动刷新）；
 * 否则按凭证解析出的 API 鉴权头请求同一端点。
 */
@Singleton
class Sub2ApiRepository @Inject constructor(
    private val okHttpClient: OkHttpClient,
    internal val credentialRepository: CredentialRepository,
    private val balanceCache: BalanceCache
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json".toMediaType()
    internal val panelRefreshLocks = ConcurrentHashMap<String, Mutex>()

    suspend fun fetchBalance(accountId: String? = null): Result<ServiceBalance> = withContext(Dispatchers.IO) {
        // 空 id 指默认账户：先解析出来，写回凭证时才不会另建一个账户
        val accountId = accountId?.takeIf { it.isNotBlank() } ?: credentialRepository.getDefaultAccount(ServiceType.SUB2API)?.id
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
        if (credential !is Credential.Sub2ApiCredential) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        val base = normalizeBase(credential.baseUrl)
        // A base that normalizes to blank fails before any network request.
        if (base.isBlank()) {
            return@withContext Result.failure(RepositoryError.InvalidCredential())
        }
        // 有面板 token 时走面板额度（带自动刷新）
        val panelToken = credential.authToken?.trim()?.takeIf { it.isNotEmpty() }
        if (panelToken != null) {
            // A non-blank panel token skips the API-key path entirely, including its usage
            // fallbacks.
            return@withContext withPanelAutoRefresh(accountId, PanelBalanceBlock(this@Sub2ApiRepository, accountId)::invoke)
        }

        // API Key 路径
        val auth = resolveAuth(base, credential)
            ?: return@withContext Result.failure(
                RepositoryError.InvalidCredential("Sub2API 认证失败：请确认 API Key 有效，或用面板账号邮箱+密码")
            )
        // 查询近 90 天 + 本地时区
        val days = 90
        val end = LocalDate.now()
        // Both dates are inclusive, so stepping back days - 1 gives exactly 90 days: end minus 89
        // days through end.
        val start = end.minusDays((days - 1).toLong())
        val ep =
            "days=$days&start_date=$start&end_date=$end&timezone=${URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")}"
        // 依次尝试带参数的 /v1/usage、/api/v1/usage，再尝试不带参数的两者；404/400 时回退
        var resp = get(base, "/v1/usage?$ep", auth)
            ?.takeUnless { it.code == 404 || it.code == 400 }
        if (resp == null) resp = get(base, "/api/v1/usage?$ep", auth)
            ?.takeUnless { it.code == 404 || it.code == 400 }
        // The query-less /v1/usage falls through only on 404, not 400. The last /api/v1/usage
        // response is taken whatever its code, and a null from any call ends in Unknown.
        if (resp == null) resp = get(base, "/v1/usage", auth)?.takeUnless { it.code == 404 }
        if (resp == null) resp = get(base, "/api/v1/usage", auth)
            ?: return@withContext Result.failure(RepositoryError.Unknown())
        if (resp.code !in 200..299)
            return@withContext Result.failure(mapSubHttpError(resp.code))

        if (BuildConfig.DEBUG) Log.d("Sub2Api", "resp(${resp.code}, ${resp.body.length} chars): ${resp.body.take(3000)}")
        // 解析失败显式失败，不写缓存
        val stats = runCatching { parseUsageStats(resp.body) }.getOrElse { e ->
            return@withContext Result.failure(
                RepositoryError.ParseError(
                    RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                    "sub2api /v1/usage 解析失败: ${e.message}"
                )
            )
        }
        // A unit reported by the response wins over the service's configured display unit.
        val unit = stats.unit ?: ServiceConfigProvider.get(ServiceType.SUB2API).displayUnit
        // An empty detail list is stored as null rather than as an empty list.
        val detail = parseUsageDetail(resp.body).takeIf { it.isNotEmpty() }
        val balance = ServiceBalance(
            serviceType = ServiceType.SUB2API,
            amount = stats.remaining,
            unit = unit,
            isValid = stats.valid,
            totalSpent = stats.totalSpent,
            totalQuota = stats.totalQuota,
            extras = stats.extras,
            sub2UsageDetail = detail
        )
        // Reached only after parsing succeeded, so a malformed body never overwrites the cached
        // balance.
        balanceCache.put(ServiceType.SUB2API, balance, accountId)

        // lastVerifiedAt is stamped only on success, after the cache write.
        val updated = credential.copy(lastVerifiedAt = System.currentTimeMillis())
        credentialRepository.save(updated, accountId)

        Result.success(balance)
    }

    /**
     * Resolves the Authorization header. An explicit API key wins; otherwise
     * logs in with email/password (+ optional TOTP) and uses the returned
     * access token. A 423 triggers a compliance accept and one retry.
     */
    private fun resolveAuth(
        base: String,
        cred: Credential.Sub2ApiCredential,
        totpCode: String = "",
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
    internal fun get(base: String, pathAndQuery: String, auth: AuthHeader): SubApiResponse? =
        runCatching {
            val resp = okHttpClient.newCall(
                Request.Builder()
                    .url("$base$pathAndQuery")
                    .header(auth.name, auth.value)
                    .get()
                    .build(),
            ).execute()
            SubApiResponse(resp.code, resp.body?.string().orEmpty())
        }.getOrNull()

    /** Returns a domain error for a non-2xx panel response, or null on 2xx. */
    internal fun panelFailure(resp: SubApiResponse): RepositoryError? = when {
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

    /** 面板模式余额（登录用户总额）+ 当月聚合 + 模型分布与每日趋势，缓存后把 session token 写回凭证。 */
    internal suspend fun fetchPanelBalance(
        base: String,
        token: String,
        credential: Credential.Sub2ApiCredential,
        accountId: String?,
    ): Result<ServiceBalance> {
        // Zone ids such as "Europe/Paris" contain '/', so they are percent-encoded for the query
        // string.
        val tz = URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")
        val today = LocalDate.now()
        // Both dates are ISO yyyy-MM-dd. On the 1st, monthStart equals end, giving a one-day
        // window.
        val monthStart = today.withDayOfMonth(1).toString()
        val end = today.toString()
        // 模型分布/趋势取最近 90 天（含今天）。
        val dayStart = today.minusDays(89).toString()
        val auth = AuthHeader("Authorization", "Bearer $token")

        // 余额：/auth/me 的 balance 是登录用户总额（跨全部 key）
        val me = get(base, "/api/v1/auth/me?timezone=$tz", auth)
            ?: return Result.failure(RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录"))
        panelFailure(me)?.let { return Result.failure(it) }
        val balance = runCatching {
            val root = json.parseToJsonElement(me.body).jsonObject
            // The payload may be wrapped in "data"; if it is not, the root object is read
            // directly.
            val data = root["data"]?.jsonObject ?: root
            // A missing balance throws here and is reported as a malformed-response ParseError,
            // not as zero.
            numberOr(data, "balance") ?: error("auth/me 响应缺少 balance 字段")
        }.getOrElse { e ->
            return Result.failure(RepositoryError.ParseError(
                RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                "Sub2API 面板响应解析失败（auth/me）: ${e.message}",
            ))
        }

        // 当月聚合；无响应时按空响应交给 panelFailure 判定
        val statsResp = get(base, "/api/v1/usage/stats?start_date=$monthStart&end_date=$end&timezone=$tz", auth)
        // A missing response is passed on as status 0 with an empty body, so panelFailure alone
        // decides whether to abort. Only auth/me treats a missing response as an expired login.
        panelFailure(statsResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val statsObj = statsResp?.body?.let { body ->
            runCatching { json.parseToJsonElement(body).jsonObject["data"]?.jsonObject }.getOrNull()
        }
        // Missing or unparsable stats fall back to zero instead of failing the whole fetch.
        val monthSpent = statsObj?.let { numberOr(it, "total_actual_cost") } ?: 0.0
        val monthRequests = statsObj?.let { numberOr(it, "total_requests") }?.toLong() ?: 0L
        val monthTokens = statsObj?.let { numberOr(it, "total_tokens") }?.toLong() ?: 0L

        // 模型分布 + 每日趋势（最近 90 天窗口）。接口报错时整体失败，
        // 解析失败则降级为空列表。
        val modelsResp = get(
            base,
            "/api/v1/usage/dashboard/models?start_date=$dayStart&end_date=$end&model_source=requested&timezone=$tz",
            auth,
        )
        panelFailure(modelsResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val modelStats = modelsResp?.body?.let { body ->
            runCatching { parsePanelModels(body) }.getOrNull()
        } ?: emptyList()
        val snapResp = get(
            base,
            "/api/v1/usage/dashboard/snapshot-v2?start_date=$dayStart&end_date=$end" +
                "&granularity=day&include_trend=true&include_model_stats=false&include_group_stats=false&timezone=$tz",
            auth,
        )
        panelFailure(snapResp ?: SubApiResponse(0, ""))?.let { return Result.failure(it) }
        val dailyUsage = snapResp?.body?.let { body ->
            runCatching { parsePanelTrend(body) }.getOrNull()
        } ?: emptyList()

        if (BuildConfig.DEBUG) {
            Log.d(
                "Sub2Api",
                "panel: balance=$balance monthSpent=$monthSpent models=${modelStats.size} daily=${dailyUsage.size}",
            )
        }

        val result = ServiceBalance(
            serviceType = ServiceType.SUB2API,
            amount = balance,
            unit = "USD",
            isValid = true,
            totalSpent = monthSpent,
            extras = buildMap {
                put("scope", "panel account (all keys)")
                put("auth_mode", "panel")
                put("month_start", monthStart)
                // Zero counts are left out of extras.
                if (monthRequests > 0) put("total_requests", monthRequests.toString())
                if (monthTokens > 0) put("total_tokens", monthTokens.toString())
                // At most 8 models go into extras, while usageDetail keeps the full list. A model
                // with neither tokens nor cost is left out. When both are positive they are joined
                // by " · ".
                modelStats.take(8).forEach { stat ->
                    val detail = buildString {
                        if (stat.totalTokens > 0) append("${stat.totalTokens} tok")
                        if (stat.totalTokens > 0 && stat.cost > 0) append(" · ")
                        if (stat.cost > 0) append("\$${stat.cost.trimNum()}")
                    }
                    if (detail.isNotBlank()) put("model:${stat.model}", detail)
                }
            },
            sub2UsageDetail = Sub2UsageDetail(modelStats = modelStats, dailyUsage = dailyUsage),
        )
        // The result is cached before the token is saved, so a failing save still leaves this
        // balance in the cache.
        balanceCache.put(ServiceType.SUB2API, result, accountId)
        // 把 session token 写回凭证并记录更新时间
        credentialRepository.save(
            credential.copy(authToken = token, lastVerifiedAt = System.currentTimeMillis()),
            accountId,
        )
        return Result.success(result)
    }

    suspend fun fetchHourlyTrend(date: LocalDate, accountId: String? = null): Result<List<Sub2DailyUsage>> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId) as? Credential.Sub2ApiCredential
            ?: return@withContext Result.success(emptyList())
        val base = normalizeBase(credential.baseUrl)
        if (base.isBlank()) return@withContext Result.success(emptyList())
        // LocalDate.toString is ISO yyyy-MM-dd. Start and end are equal, so the request covers a
        // single day.
        val d = date.toString()

        // 无面板 JWT：用凭证解析出的鉴权头直接请求快照，任何失败都给空列表。
        if (credential.authToken.isNullOrBlank()) {
            val auth = resolveAuth(base, credential) ?: return@withContext Result.success(emptyList())
            val r = get(base, "/api/v1/usage/dashboard/snapshot-v2?start_date=$d&end_date=$d&granularity=hour&include_trend=true&include_model_stats=false&include_group_stats=false&timezone=${tzParam()}", auth)
            if (r != null && r.code in 200..299) {
                // runCatching turns a malformed body into an empty list, so parse errors never
                // surface as a failed Result.
                return@withContext Result.success(runCatching { parsePanelTrend(r.body) }.getOrDefault(emptyList()))
            }
            return@withContext Result.success(emptyList())
        }
        // This is the same snapshot request, but it uses the base and panel token supplied by
        // withPanelAutoRefresh, so 401/403 triggers a re-login.
        withPanelAutoRefresh(accountId, HourlyTrendBlock(date, this@Sub2ApiRepository)::invoke)
    }

    internal fun parsePanelModels(body: String): List<Sub2ModelStat> {
        // The body may or may not be wrapped in "data". A non-object body or invalid JSON throws
        // here, and the caller has to catch it.
        val data = json.parseToJsonElement(body).jsonObject.let { it["data"]?.jsonObject ?: it }
        val arr = data["models"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val model = scalar(o, "model") ?: return@mapNotNull null
            Sub2ModelStat(
                model = model,
                requests = longOr(o, "requests") ?: 0L,
                inputTokens = longOr(o, "input_tokens") ?: 0L,
                outputTokens = longOr(o, "output_tokens") ?: 0L,
                totalTokens = longOr(o, "total_tokens") ?: ((longOr(o, "input_tokens") ?: 0L) + (longOr(o, "output_tokens") ?: 0L)),
                cost = numberOr(o, "actual_cost") ?: numberOr(o, "cost") ?: 0.0
            )
        }.sortedByDescending { it.requests }
    }

    /** 每小时趋势：`data.trend[]` 每项带 `requests`/`total_tokens`/`actual_cost`，时间取自 `date`
     *  （缺省时依次试 `time`/`bucket`/`timestamp`），经 [normalizeTrendBucket] 归成整点 `HH:00`。无
     *  `total_tokens` 时记 0。 */
    internal fun parsePanelTrend(body: String): List<Sub2DailyUsage> {
        val root = json.parseToJsonElement(body).jsonObject
        val data = root["data"]?.jsonObject ?: root
        // 趋势可能在 data.trend，也可能扁平在顶层——都试。
        val arr = (data["trend"] as? JsonArray) ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val date = scalar(o, "date") ?: scalar(o, "time", "bucket", "timestamp") ?: return@mapNotNull null
            Sub2DailyUsage(
                date = normalizeTrendBucket(date),
                requests = longOr(o, "requests") ?: 0L,
                totalTokens = longOr(o, "total_tokens") ?: 0L,
                cost = numberOr(o, "actual_cost") ?: numberOr(o, "cost") ?: 0.0
            )
        }.sortedWith(PanelTrendDateComparator())
    }

    /** `"2026-07-20T14:00:00+08:00"` → `"14:00"`（只取 T 之后的 HH，定成整点）；其它格式原样返回。 */
    private fun normalizeTrendBucket(raw: String): String {
        val s = raw.trim()
        // Index 10 follows a "yyyy-MM-dd" prefix and must be 'T' or a space. The length check
        // makes s[10] and substring(11) valid.
        if (s.length > 10 && (s[10] == 'T' || s[10] == ' ')) {
            val hh = s.substring(11).substringBefore(':').take(2)
            // Minutes are dropped, so "…T09:30:00" becomes "09:00". If the hour isn't two digits,
            // the trimmed input is returned unchanged.
            if (hh.length == 2 && hh.all { it.isDigit() }) return "$hh:00"
        }
        return s
    }

    // —— 站点信息（登录页预览）——
    /** 读取站点名称/Logo：优先公开 settings（兼容不同部署），失败再用首页 title/favicon 兜底。 */
    suspend fun fetchSiteInfo(base: String): PanelSiteInfo? = withContext(Dispatchers.IO) {
        val b = normalizeBase(base)
        if (b.isBlank()) return@withContext null
        runCatching {
            okHttpClient.newCall(Request.Builder().url("$b/api/v1/public/settings").get().build())
                .execute().use { resp ->
                    if (resp.isSuccessful) {
                        val root = json.parseToJsonElement(resp.body?.string().orEmpty()).jsonObject
                        // Panels either wrap settings in "data" or return them at the root, so the
                        // root is used when "data" is absent.
                        val data = root["data"]?.jsonObject ?: root
                        val name = scalar(data, "system_name", "site_name", "logo_text", "title")
                        val logo = scalar(data, "system_logo", "logo", "favicon")
                            ?.let { if (it.startsWith("http")) it else "$b$it" }
                        if (name.isNullOrBlank()) null else PanelSiteInfo(name, logo)
                    } else null
                }
        }.getOrNull()?.let { return@withContext it }
        // 兜底：首页 HTML 的 <title> 与 favicon
        return@withContext runCatching {
            okHttpClient.newCall(Request.Builder().url(b).get().build()).execute().use { resp ->
                val html = resp.body?.string().orEmpty().take(200_000)
                val title = Regex("<title[^>]*>([^<]+)</title>").find(html)?.groupValues?.get(1)?.trim()
                // Tried in both attribute orders, rel before href and href before rel; only
                // double-quoted values match.
                val icon = Regex("rel=\"(?:icon|shortcut icon)\"[^>]*href=\"([^\"]+)\"").find(html)
                    ?.groupValues?.get(1)
                    ?: Regex("href=\"([^\"]+)\"[^>]*rel=\"(?:icon|shortcut icon)\"").find(html)?.groupValues?.get(1)
                // Without a title the result is null even when an icon was found.
                if (title.isNullOrBlank()) null
                else PanelSiteInfo(title, icon?.let { if (it.startsWith("http")) it else "$b$it" })
            }
        }.getOrNull()
    }

    // —— 面板登录：返回去掉 Bearer 前缀的 Token ——
    suspend fun loginPanel(base: String, email: String, password: String, totp: String = ""): Result<String> =
        withContext(Dispatchers.IO) {
            val b = normalizeBase(base)
            // The TOTP may be blank; only base, email and password are required.
            if (b.isBlank() || email.isBlank() || password.isBlank()) {
                return@withContext Result.failure(RepositoryError.InvalidCredential("请先填写实例地址、邮箱与密码"))
            }
            val cred = Credential.Sub2ApiCredential(ServiceType.SUB2API, b, email, password)
            val auth = resolveAuth(b, cred, totp)
                ?: return@withContext Result.failure(
                    RepositoryError.InvalidCredential("登录失败：请检查邮箱/密码；若开启了二次验证请改用网页登录"),
                )
            // Only an exact, case-sensitive "Bearer " prefix is stripped.
            val token = auth.value.removePrefix("Bearer ").trim()
            if (token.isBlank()) Result.failure(RepositoryError.InvalidCredential("登录响应中未找到 Token"))
            else Result.success(token)
        }

    /** 拉取面板用户的 API Key 列表（带面板会话自动刷新）。 */
    suspend fun fetchPanelKeys(accountId: String): Result<List<PanelApiKey>> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val headers = AuthHeader("Authorization", "Bearer $token")
            // Only page 1 is requested, so at most 100 keys come back, newest first; a null
            // response fails as Unknown.
            val resp = get(
                base,
                "/api/v1/keys?page=1&page_size=100&sort_by=created_at&sort_order=desc&timezone=${tzParam()}",
                headers,
            ) ?: return@withPanelAutoRefresh Result.failure(
                RepositoryError.Unknown(IllegalStateException("获取 Key 列表失败")),
            )
            // Checked first so a failure response returns its error instead of being parsed.
            panelFailure(resp)?.let { return@withPanelAutoRefresh Result.failure(it) }
            // Any parse exception, such as a non-JSON body or an item that is not an object,
            // becomes a MALFORMED_RESPONSE error, and the cause is dropped.
            runCatching {
                val root = json.parseToJsonElement(resp.body).jsonObject
                // items[] 可能包在 data 里，缺少 data 时直接从根对象读取
                val data = root["data"]?.jsonObject ?: root
                // Missing or non-array items yields an empty list, not an error.
                val items = (data["items"] as? JsonArray).orEmpty()
                items.map { item ->
                    val o = item.jsonObject
                    // A missing id or quota defaults to 0, and groupId is null when absent or
                    // non-numeric.
                    PanelApiKey(
                        id = longOr(o, "id") ?: 0L,
                        name = scalar(o, "name").orEmpty(),
                        key = scalar(o, "key").orEmpty(),
                        groupId = o["group_id"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
                        status = scalar(o, "status").orEmpty(),
                        lastUsedAt = scalar(o, "last_used_at"),
                        createdAt = scalar(o, "created_at"),
                        quota = numberOr(o, "quota") ?: 0.0,
                    )
                }
            }.fold(
                onSuccess = { Result.success(it) },
                onFailure = {
                    Result.failure(
                        RepositoryError.ParseError(
                            RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                            "面板响应解析失败",
                        ),
                    )
                },
            )
        }

    /**
     * 时间窗口（日期范围）的按模型统计。
     *  - 面板来源（已配面板 Token）：同时配了 API Key 时先取该 Key 的按模型用量，否则经
     *    withPanelAutoRefresh 查询 `/api/v1/usage/dashboard/models`；
     *  - HTTP 来源走按 API Key 的 `/v1/usage`（`timezone=<IANA>`，
     *    `start_date`/`end_date` = 本地日期，`days` = 跨度，限制在 1..90），
     *    不可用时依次回落到 `/api/v1/usage` 及不带参数的端点。
     */
    suspend fun fetchWindowModelStats(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: String,
    ): Result<WindowModelStats> = withContext(Dispatchers.IO) {
        val credential = credentialRepository.get(ServiceType.SUB2API, accountId)
            as? Credential.Sub2ApiCredential
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential("请先配置 Sub2API 凭据"))
        val base = normalizeBase(credential.baseUrl)
        if (base.isBlank()) return@withContext Result.failure(RepositoryError.InvalidCredential())
        val start = startDate.toString()
        val end = endDate.toString()
        val tz = tzParam()
        // A blank or whitespace-only token counts as no panel token.
        val panelToken = credential.authToken?.trim().orEmpty().ifEmpty { null }

        // 面板 Token + API Key ⇒ 先试 key 维度按模型统计
        val scoped = fetchKeyScopedWindowModelStats(base, panelToken, credential, start, end, tz)
        // A non-null result, failure included, is returned without trying the other paths.
        if (scoped != null) return@withContext scoped

        // 面板来源：/usage/dashboard/models，start/end 直达 API，自动续期
        if (panelToken != null) {
            // Once a panel token is set, only the panel paths run and no failure here falls back
            // to the HTTP endpoints.
            return@withContext withPanelAutoRefresh(accountId, WindowModelStatsBlock(this@Sub2ApiRepository, start, end, tz)::invoke)
        }

        val auth = resolveAuth(base, credential)
            ?: return@withContext Result.failure(RepositoryError.InvalidCredential("Sub2API 认证失败，请检查 API Key"))

        // Both ends count, so equal dates give 1 and a 120-day span is sent as 90. An end before
        // the start gives zero or less, which is sent as 1.
        val days = ChronoUnit.DAYS.between(startDate, endDate) + 1
        val daysArg = days.coerceIn(1, 90)
        val q = "days=$daysArg&start_date=$start&end_date=$end&timezone=$tz"
        // Each dated endpoint is skipped on a null response, 404 or 400. The undated /v1/usage is
        // skipped only on null or 404, and whatever /api/v1/usage answers is used as is.
        val relResp = get(base, "/v1/usage?$q", auth)?.takeIf { it.code != 404 && it.code != 400 }
            ?: get(base, "/api/v1/usage?$q", auth)?.takeIf { it.code != 404 && it.code != 400 }
            ?: get(base, "/v1/usage", auth)?.takeIf { it.code != 404 }
            ?: get(base, "/api/v1/usage", auth)
            ?: return@withContext Result.failure(RepositoryError.Unknown())

        // Any non-2xx status, including a 400 or 404 that reached this point, becomes a mapped
        // error before parsing.
        if (relResp.code !in 200..299) {
            return@withContext Result.failure(mapSubHttpError(relResp.code))
        }
        // A body that fails to parse becomes a ParseError instead of throwing.
        runCatching {
            parseUsageDetail(relResp.body).modelStats
        }.fold(
            onSuccess = { rows ->
                Result.success(
                    WindowModelStats(
                        stats = rows.sortedWith(WindowModelCostComparator()),
                        allTime = true,
                    ),
                )
            },
            onFailure = {
                Result.failure(
                    RepositoryError.ParseError(
                        RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                        "sub2api 窗口模型统计解析失败: ${it.message}",
                    ),
                )
            },
        )
    }

    /**
     * key 维度按模型窗口统计。本地已配的用户 API Key 经面板 `/api/v1/keys` 换成
     * `api_key_id`，再调 `/api/v1/usage/dashboard/models` 取该 Key 自己的按模型用量。
     * 返回 null 表示 key 维度不可用 ⇒ 调用方回落到账户维度的面板统计或 `/v1/usage`。
     */
    private suspend fun fetchKeyScopedWindowModelStats(
        base: String,
        panelToken: String?,
        credential: Credential.Sub2ApiCredential,
        start: String,
        end: String,
        tz: String,
    ): Result<WindowModelStats>? {
        if (panelToken == null) return null
        val panelAuth = AuthHeader("Authorization", "Bearer $panelToken")
        val apiKey = credential.apiKey?.trim().orEmpty().ifEmpty { null } ?: return null
        // The `return null` calls inside runCatching leave the whole function, so any exception or
        // missing piece means "fall back". Only the first 100 keys are searched.
        val apiKeyId = runCatching {
            val r = get(base, "/api/v1/keys?page=1&page_size=100&timezone=$tz", panelAuth) ?: return null
            if (panelFailure(r) != null) return null
            // data: {items: [...]}
            val items = json.parseToJsonElement(r.body).jsonObject["data"]?.jsonObject?.get("items") as? JsonArray
                ?: return null
            items.firstOrNull { scalar(it.jsonObject, "key") == apiKey }
                ?.let { longOr(it.jsonObject, "id") }
        }.getOrNull() ?: return null

        return runCatching {
            val r = get(
                base,
                "/api/v1/usage/dashboard/models" +
                    "?start_date=$start&end_date=$end&model_source=requested" +
                    "&api_key_id=$apiKeyId&timezone=$tz",
                panelAuth,
            )
                ?: return null
            // A panel error here is returned as a failure and does not fall back. Only a thrown
            // exception turns into null.
            panelFailure(r)?.let { return Result.failure(it) }
            Result.success(
                WindowModelStats(
                    stats = parsePanelModels(r.body).sortedWith(KeyScopedModelCostComparator()),
                    allTime = false,
                ),
            )
        }.getOrNull()
    }

    /**
     * Usage stats of every panel key between [startDate] and [endDate].
     * Sorting: actual cost, request count, key name.
     */
    suspend fun fetchKeyUsageStats(
        startDate: LocalDate,
        endDate: LocalDate,
        accountId: String,
    ): Result<List<KeyUsageStat>> = withPanelAutoRefresh(accountId) { base, _, token ->
        // Stats are collected per panel key; no keys means no stats.
        val panelKeys = fetchPanelKeys(accountId).getOrElse { return@withPanelAutoRefresh Result.failure(it) }
        if (panelKeys.isEmpty()) return@withPanelAutoRefresh Result.success(emptyList())
        val freshCred = credentialRepository.get(ServiceType.SUB2API, accountId) as? Credential.Sub2ApiCredential
        // A stored token that is blank after trimming, or a missing or non-Sub2Api credential,
        // falls back to the token handed in by withPanelAutoRefresh.
        val effectiveToken = freshCred?.authToken?.trim()?.ifEmpty { null } ?: token
        val auth = AuthHeader("Authorization", "Bearer $effectiveToken")
        // ISO form, e.g. 2024-03-05.
        val startStr = startDate.toString()
        val endStr = endDate.toString()
        val tz = tzParam()
        // Group lookup is best-effort: a failure result or thrown error leaves an empty map, so
        // names come from the key itself.
        val groups = runCatching { fetchPanelGroups(accountId).getOrNull() ?: emptyList() }
            .getOrDefault(emptyList())
        val groupsById = groups.associateBy { it.id }

        // Fan out key usage requests concurrently
        val stats = KeyUsageStatsFanOut(panelKeys, this, base, startStr, endStr, tz, auth, groupsById)()
        // Ties on cost and requests are broken by key name.
        Result.success(
            stats.sortedWith(
                ThenByNameComparator(
                    ThenByRequestsDescendingComparator(KeyUsageCostComparator())
                )
            )
        )
    }

    internal fun parseKeyUsage(body: String): Triple<Long, Long, Double>? {
        val root = json.parseToJsonElement(body).jsonObject
        // Accepts stats wrapped in a "data" object or given at the top level.
        val d = root["data"]?.jsonObject ?: root
        // A body without a request count yields no usage.
        val req = longOr(d, "total_requests") ?: return null
        // Token/cost fields are optional; default to 0 when missing.
        val tokens = longOr(d, "total_tokens") ?: 0L
        // total_actual_cost wins over total_cost when both are present.
        val cost = numberOr(d, "total_actual_cost")
            ?: numberOr(d, "total_cost")
            ?: 0.0
        return Triple(req, tokens, cost)
    }

    suspend fun createPanelKey(
        name: String,
        groupId: Long?,
        accountId: String,
    ): Result<String> = withPanelAutoRefresh(
        accountId = accountId
    ) { baseUrl, _, jwt ->
        val auth = AuthHeader("Authorization", "Bearer $jwt")
        val body = buildJsonObject {
            put("name", name)
            if (groupId != null) put("group_id", groupId)
        }.toString()
        val resp = post(baseUrl, "/api/v1/keys", auth, body)
            ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("创建 Key 失败（网络异常）")))
        // Auth failures are reported before the body is parsed, whatever it contains.
        if (resp.code == 401 || resp.code == 403) {
            return@withPanelAutoRefresh Result.failure(
                RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录")
            )
        }
        // Early failures returned inside this block are passed through by onSuccess; only thrown
        // parse errors become ParseError.
        runCatching {
            val root = json.parseToJsonElement(resp.body).jsonObject
            // 成功需同时满足：HTTP 2xx、业务码为 0（缺省视为 0）、success 不为 false
            val okEnvelope = numberOr(root, "code", "status") ?: 0.0
            // Only the exact strings "true" and "false" count as a flag; any other value, such as
            // "1" or a missing field, is treated as success.
            val successFlag = root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: true
            if (resp.code !in 200..299 || okEnvelope != 0.0 || !successFlag) {
                val msg = scalar(root, "message", "error") ?: "HTTP ${resp.code}"
                return@runCatching Result.failure(RepositoryError.Unknown(IllegalStateException(msg)))
            }
            val data = root["data"]
            val key = when (data) {
                is JsonObject -> scalar(data, "key", "api_key", "sk_key", "token")
                is JsonPrimitive -> data.contentOrNull?.takeIf { it.isNotBlank() }
                // With no data field, the key is looked up on the top-level object.
                null -> scalar(root, "key", "api_key", "sk_key", "token")
                else -> null
            }
            if (key == null) {
                // The response body is cut to 120 characters in the message.
                Result.failure(RepositoryError.Unknown(IllegalStateException("创建成功但未在响应中找到 Key：${resp.body.take(120)}")))
            } else {
                Result.success(key)
            }
        }.fold(
            onSuccess = { it },
            onFailure = {
                Result.failure(RepositoryError.ParseError(
                    RepositoryError.ParseErrorReason.MALFORMED_RESPONSE,
                    "创建 Key 响应解析失败: ${it.message}",
                ))
            }
        )
    }

    /**
     * Sub2API 面板「修改 Key」—— PUT /api/v1/keys/{id}。[groupId] 非空时写入 group_id；
     * [patch] 中的字段原样写入请求体。
     */
    suspend fun updatePanelKey(
        id: Long,
        groupId: Long? = null,
        patch: Map<String, String> = emptyMap(),
        accountId: String? = null,
    ): Result<Boolean> = withPanelAutoRefresh(accountId = accountId) { baseUrl, _, jwt ->
        val auth = AuthHeader("Authorization", "Bearer $jwt")
        val body = buildJsonObject {
            if (groupId != null) put("group_id", groupId)
            // Patch entries are written after group_id, so a "group_id" key in patch replaces the
            // numeric value with a string.
            for ((k, v) in patch) put(k, v)
        }.toString()
        val resp = put(baseUrl, "/api/v1/keys/$id", auth, body)
            ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("修改 Key 失败")))
        panelFailure(resp)?.let { return@withPanelAutoRefresh Result.failure(it) }
        runCatching {
            val root = json.parseToJsonElement(resp.body).jsonObject
            // A numeric code decides when present, then the success flag; otherwise
            // {"message":"x"} alone fails and {"data":{}} succeeds.
            val ok = numberOr(root, "code", "status")?.let { it == 0.0 }
                ?: (root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: (root["data"] != null || root["message"] == null))
            if (ok) Result.success(true) else Result.failure(RepositoryError.Unknown(IllegalStateException(scalar(root, "message", "error") ?: "修改 Key 失败")))
        }.getOrElse { Result.failure(RepositoryError.Unknown(IllegalStateException("修改 Key 失败：${it.message}"))) }
    }

    // Panel key deletion and group listing, each run through the panel auto-refresh wrapper.
    suspend fun deletePanelKey(id: Long, accountId: String? = null): Result<Boolean> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val auth = AuthHeader("Authorization", "Bearer $token")
            // A null response means the request itself failed, so no status code exists to map.
            val resp = delete(base, "/api/v1/keys/$id", auth)
                ?: return@withPanelAutoRefresh Result.failure(
                    RepositoryError.Unknown(IllegalStateException("删除 Key 失败（网络异常）")),
                )
            if (resp.code !in 200..299) return@withPanelAutoRefresh Result.failure(mapSubHttpError(resp.code))
            // A body that is not a JSON object makes this null, so a 2xx reply that cannot be
            // parsed still counts as a successful delete.
            val bizError = runCatching {
                val obj = json.parseToJsonElement(resp.body).jsonObject
                val biz = numberOr(obj, "code", "status")
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                when {
                    // A 2xx reply can still carry a business error. Any code other than 0 fails,
                    // while 0 or no code passes.
                    biz != null && biz != 0.0 -> scalar(obj, "message", "error") ?: "删除 Key 失败"
                    success == false -> scalar(obj, "message", "error") ?: "删除 Key 失败"
                    else -> null
                }
            }.getOrNull()
            if (bizError != null) {
                Result.failure(RepositoryError.Unknown(IllegalStateException(bizError)))
            } else {
                Result.success(true)
            }
        }

    suspend fun fetchPanelGroups(accountId: String? = null): Result<List<PanelGroup>> =
        withPanelAutoRefresh(accountId) { base, _, token ->
            val authHeader = AuthHeader("Authorization", "Bearer $token")
            val resp = get(base, "/api/v1/groups/available", authHeader)
                ?: return@withPanelAutoRefresh Result.failure(
                    RepositoryError.Unknown(IllegalStateException("获取分组失败")),
                )
            val panelError = panelFailure(resp)
            if (panelError != null) return@withPanelAutoRefresh Result.failure(panelError)

            val body = resp.body
            val panelGroups = runCatching {
                val data = json.parseToJsonElement(body)
                    .jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
                data.map {
                    val obj = it.jsonObject
                    // Missing fields fall back to id 0, an empty name or description, and a rate
                    // multiplier of 1.0.
                    PanelGroup(
                        longOr(obj, "id") ?: 0L,
                        scalar(obj, "name").orEmpty(),
                        numberOr(obj, "rate_multiplier") ?: 1.0,
                        scalar(obj, "description").orEmpty(),
                    )
                }
            }.getOrElse {
                // One element that is not an object fails the whole list, with no partial result.
                return@withPanelAutoRefresh Result.failure(
                    RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "面板响应解析失败"),
                )
            }
            Result.success(panelGroups)
        }

    /** 兑换面板后台兑换码（余额/订阅激活码）。 */
    suspend fun redeemPanelCode(code: String, accountId: String): Result<String> =
        withPanelAutoRefresh(accountId) { base, session, token ->
            val headers = AuthHeader("Authorization", "Bearer $token")
            val body = buildJsonObject { put("code", code.trim()) }.toString()
            // Null here means the call itself threw, for example a network error. Error HTTP
            // statuses still return a response.
            val res = post(base, "/api/v1/redeem", headers, body)
                ?: return@withPanelAutoRefresh Result.failure(RepositoryError.Unknown(IllegalStateException("兑换失败")))
            val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrNull()
                ?: return@withPanelAutoRefresh Result.failure(RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "兑换响应解析失败（HTTP ${res.code}）"))
            val codeNum = numberOr(root, "code")
            // Only the exact strings "true" or "false" count here. Anything else is treated as
            // absent.
            val success = root["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            val msg = scalar(root, "message", "error", "reason") ?: ""
            // A request succeeds only with a 2xx status. Then a numeric "code" field, if present,
            // must equal 0. Without one, an explicit "success" boolean decides, and failing that,
            // the mere presence of "data".
            val ok = res.code in 200..299 && (
                if (codeNum != null) codeNum == 0.0 else (success ?: (root["data"] != null))
            )
            if (!ok) {
                // 已知 reason 给本地化提示，否则用后端 message；401/403 才当会话失效
                val reason = scalar(root, "reason")
                val friendly = when (reason) {
                    "REDEEM_CODE_NOT_FOUND" -> "兑换码不存在，请检查是否输入正确"
                    "REDEEM_CODE_USED" -> "该兑换码已被使用"
                    "REDEEM_CODE_EXPIRED" -> "该兑换码已过期"
                    "REDEEM_CODE_DISABLED" -> "该兑换码已被禁用"
                    else -> null
                }
                // Message priority: the localized text for a known reason, then the backend
                // message, then a generic text with the HTTP status.
                val text = friendly ?: msg.ifBlank { "兑换失败（HTTP ${res.code}）" }
                val biz = RepositoryError.Unknown(IllegalStateException(text))
                // Only 401/403 mean the panel session is invalid. Every other failure keeps its
                // business message so it is not mistaken for a lost login.
                return@withPanelAutoRefresh Result.failure(when (res.code) {
                    401, 403 -> RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录")
                    else -> biz
                })
            }
            val data = root["data"] as? JsonObject
            val value = data?.let { numberOr(it, "value") }
            val type = data?.let { scalar(it, "type") } ?: ""
            val unit = when (type) { "balance" -> " 余额"; "subscription" -> " 订阅" ; else -> "" }
            // The suffix is dropped when "data" has no numeric "value". An unknown type gives a
            // value with no unit.
            val suffix = value?.let { "（+${it.trimNum()}$unit）" } ?: ""
            Result.success("兑换成功$suffix")
        }

    /** 面板请求的自动刷新包装，在 IO 线程执行。 */
    private suspend fun <T> withPanelAutoRefresh(
        accountId: String?,
        block: suspend (base: String, session: Credential.Sub2ApiCredential, token: String) -> Result<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // post, put and delete block on execute(), so they must only run inside this IO context.
        PanelAutoRefresh(this@Sub2ApiRepository, accountId, block).run()
    }

    /**
     * A zone id such as "America/New_York" becomes "America%2FNew_York".
     */
    internal fun tzParam(): String =
        URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")

    /** JSON POST，失败返回 null。 */
    private suspend fun post(base: String, path: String, headers: AuthHeader, body: String): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value)
                    .addHeader("Content-Type", "application/json")
                    .post(body.toRequestBody(jsonMedia)).build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()

    /** JSON PUT，失败返回 null。 */
    private suspend fun put(base: String, path: String, headers: AuthHeader, body: String): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value)
                    .addHeader("Content-Type", "application/json")
                    .put(body.toRequestBody(jsonMedia)).build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()

    /** 裸 DELETE，失败返回 null。 */
    private suspend fun delete(base: String, path: String, headers: AuthHeader): SubApiResponse? =
        runCatching {
            okHttpClient.newCall(
                Request.Builder().url(base + path).addHeader(headers.name, headers.value).delete().build()
            ).execute().use { SubApiResponse(it.code, it.body?.string().orEmpty()) }
        }.getOrNull()
    internal data class AuthHeader(
        val name: String,
        val value: String
    )

    data class KeyUsageStat(
        val keyId: Long,
        val name: String,
        val groupName: String?,
        val requests: Long,
        val totalTokens: Long,
        val cost: Double,
        val unused: Boolean = false
    )

    // ─── helpers ──────────────────────────────────────────────────────────

    internal fun normalizeBase(url: String): String {
        var u = url.trim()
        if (u.isBlank()) return ""
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        /**
         * Strip every trailing slash so callers can append "/path" without doubling it.
         */
        while (u.endsWith("/")) u = u.dropLast(1)
        return u
    }

    private fun parseUsageStats(body: String): UsageStats {
        val root = json.parseToJsonElement(body).jsonObject
        // The payload may be wrapped in a "data" object.
        val data = root["data"]?.jsonObject ?: root

        val remainingExplicit = numberOr(data, "remaining", "balance", "credits", "quota", "amount")
        // Validity uses remainingExplicit, so a missing balance still reads as unknown there even
        // though it shows as 0.0 here.
        val remaining = remainingExplicit ?: 0.0
        val unit = scalar(data, "unit", "currency", "symbol")
        val usage = data["usage"]?.jsonObject
        val totalBlock = usage?.get("total")?.jsonObject
        val totalCost = totalBlock?.let { numberOr(it, "cost", "actual_cost") }
            ?: numberOr(data, "total_cost", "monthly_spent", "spent")
        // A negative limit is treated as no quota rather than passed on.
        val totalQuota = numberOr(data, "total_quota", "limit", "quota_limit")
            ?.takeIf { it >= 0.0 }
        // Only the exact strings "true" or "false" count. Anything else falls through to the next
        // key, and finally validity is inferred from whether any balance, cost or quota figure was
        // present.
        val valid = data["isValid"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            ?: data["valid"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
            ?: (remainingExplicit != null || totalCost != null || totalQuota != null)

        // A LinkedHashMap keeps entries in insertion order, so the display order follows the order
        // of these steps.
        val extra = LinkedHashMap<String, String>()
        extra["auth_mode"] = "apikey"
        scalar(data, "planName", "plan_name", "plan")?.let { extra["plan"] = it }
        scalar(data, "mode")?.let { extra["mode"] = it }
        extra["valid"] = valid.toString()
        scalar(data, "remaining")?.let { extra["remaining"] = it }
        scalar(data, "unit")?.let { extra["unit"] = it }
        totalBlock?.let { t -> numberOr(t, "cost", "actual_cost")?.let { extra["total_cost"] = it.toString() } }
        usage?.get("today")?.jsonObject?.let { today ->
            numberOr(today, "cost", "actual_cost")?.let { extra["today_cost"] = it.toString() }
        }
        // The first three entries in response order, with no sorting by cost or tokens. 1200
        // tokens at 0.5 shows "1200 tok · $0.5", and zero for both shows "-".
        parseModelStats(data).take(3).forEach { stat ->
            val value = buildString {
                if (stat.totalTokens > 0) append("${stat.totalTokens} tok")
                if (stat.totalTokens > 0 && stat.cost > 0) append(" · ")
                if (stat.cost > 0) append("$${stat.cost.trimNum()}")
            }.ifBlank { "-" }
            extra["model:${stat.model}"] = value
        }
        val daily = parseDailyUsage(data)
        if (daily.isNotEmpty()) extra["days"] = "${daily.size} d"

        return UsageStats(remaining, unit, valid, totalCost, totalQuota, extra)
    }

    internal fun parseUsageDetail(body: String): Sub2UsageDetail {
        val element = runCatching { json.parseToJsonElement(body) }
            .getOrNull() ?: return Sub2UsageDetail()
        val root = element.jsonObject
        val data = root["data"]?.jsonObject ?: root
        return Sub2UsageDetail(parseModelStats(data), parseDailyUsage(data))
    }

    /**
     * Avoids scientific notation and trailing zeros: 1.50 gives "1.5" and 1.0E-5 gives "0.00001".
     */
    private fun Double.trimNum(): String =
        BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

    private fun scalar(obj: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            val element = obj[k] ?: continue
            val primitive = element.jsonPrimitive
            val raw = primitive.contentOrNull ?: continue
            // Blank and JSON null values are skipped, and the next key is tried.
            if (raw.isNotBlank()) return raw
        }
        return null
    }

    // Returns null when the key is missing or not an array.
    private fun safeArray(obj: JsonObject, key: String): JsonArray? =
        runCatching { obj[key]?.jsonArray }.getOrNull()

    private fun longOr(obj: JsonObject, vararg keys: String): Long? {
        for (k in keys) {
            val element = obj[k] ?: continue
            val primitive = element as? JsonPrimitive ?: continue
            // A decimal such as "12.5" is not truncated. It yields null and the next key is tried.
            primitive.contentOrNull?.toLongOrNull()?.let { return it }
        }
        return null
    }

    private fun parseModelStats(data: JsonObject): List<Sub2ModelStat> {
        val arr = safeArray(data, "model_stats") ?: return emptyList()
        return arr.mapNotNull { el ->
            runCatching {
                val obj = el.jsonObject
                // Entries without any model name, or that fail to parse, are dropped instead of
                // failing the whole list.
                val model = scalar(obj, "model", "model_name", "name", "id") ?: return@mapNotNull null
                val input = longOr(obj, "input_tokens", "prompt_tokens") ?: 0L
                val output = longOr(obj, "output_tokens", "completion_tokens") ?: 0L
                Sub2ModelStat(
                    model = model,
                    requests = longOr(obj, "requests", "request_count") ?: 0L,
                    inputTokens = input,
                    outputTokens = output,
                    totalTokens = longOr(obj, "total_tokens") ?: longOr(obj, "tokens") ?: (input + output),
                    cost = numberOr(obj, "actual_cost", "cost", "amount") ?: 0.0
                )
            }.getOrNull()
        }
    }

    private fun parseDailyUsage(data: JsonObject): List<Sub2DailyUsage> {
        val arr = safeArray(data, "daily_usage") ?: return emptyList()
        return arr.mapNotNull { el ->
            runCatching {
                val obj = el.jsonObject
                val date = scalar(obj, "date", "day") ?: return@mapNotNull null
                val input = longOr(obj, "input_tokens", "prompt_tokens") ?: 0L
                val output = longOr(obj, "output_tokens", "completion_tokens") ?: 0L
                Sub2DailyUsage(
                    date = date,
                    requests = longOr(obj, "requests") ?: 0L,
                    totalTokens = longOr(obj, "total_tokens", "tokens") ?: (input + output),
                    cost = numberOr(obj, "actual_cost", "cost") ?: 0.0
                )
            }.getOrNull()
        }.sortedWith(DailyUsageDateComparator())
    }

    private fun numberOr(obj: JsonObject, vararg keys: String): Double? {
        for (k in keys) {
            val element = obj[k] ?: continue
            val primitive = element as? JsonPrimitive ?: continue
            // A number wins over its string form. A numeric string such as "3.2" is still accepted
            // on the next line.
            primitive.doubleOrNull?.let { return it }
            primitive.contentOrNull?.toDoubleOrNull()?.let { return it }
        }
        return null
    }

    // ── Data classes ──

    /** Usage statistics for a Sub2API key. */
    private data class UsageStats(
        val remaining: Double,
        val unit: String?,
        val valid: Boolean,
        val totalSpent: Double?,
        val totalQuota: Double?,
        val extras: Map<String, String>,
    )

    /** Panel API key entry with group binding. */
    data class PanelApiKey(
        val id: Long, val name: String, val key: String,
        val groupId: Long?, val status: String, val lastUsedAt: String?,
        val createdAt: String?, val quota: Double,
    )

    /** Raw HTTP response from a panel API call. */
    internal data class SubApiResponse(val code: Int, val body: String)

    /** Panel group with its rate multiplier. */
    data class PanelGroup(
        val id: Long, val name: String,
        val rateMultiplier: Double, val description: String = "",
    )

    /** Model stats for one time window. */
    data class WindowModelStats(
        val stats: List<Sub2ModelStat>,
        val allTime: Boolean = false,
    )

    /** Panel site name and icon. */
    data class PanelSiteInfo(
        val name: String,
        val iconUrl: String?,
    )

}

/** Sorts by date ascending (oldest first). */
private class DailyUsageDateComparator : Comparator<Sub2DailyUsage> {
    /**
     * Equal dates compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Sub2DailyUsage, b: Sub2DailyUsage): Int =
        compareValues(a.date, b.date)
}

/**
 * Orders by date ascending, oldest first; ties compare as 0.
 */
private class PanelTrendDateComparator : Comparator<Sub2DailyUsage> {
    override fun compare(a: Sub2DailyUsage, b: Sub2DailyUsage): Int =
        compareValues(a.date, b.date)
}
