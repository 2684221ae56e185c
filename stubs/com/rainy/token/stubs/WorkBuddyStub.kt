// Stands in for WorkBuddy / CodeBuddy: the resource summary (www.workbuddy.cn) and resource detail, check-in
// status and daily check-in (www.codebuddy.cn), token refresh (copilot.tencent.com), and the model list and chat
// completions (copilot.tencent.com for CN, www.workbuddy.ai for INTL). Calls carry "Bearer <access token>".
package com.rainy.token.stubs

import java.time.LocalDate
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers mock requests by matching host plus encoded path, returning null for any other route.
 * Most routes look up the account whose access token matches the Authorization header and answer a
 * 401 JSON body when none does. Token refresh instead matches the X-Refresh-Token header and
 * replaces both tokens with values numbered by a counter shared across accounts, so earlier tokens
 * stop matching. Summary and detail responses are built from the account's packages, remaining
 * capacity being size minus used, and check-in state is kept per account by local date.
 */
class WorkBuddyStub : StubService {
    /** One account: its current tokens, resource packages and check-in state. */
    class Account(var accessToken: String, var refreshToken: String) {
        val packages = mutableListOf<Pkg>()
        var dailyCredit = 10L
        var streakDays = 0L
        var lastCheckin: LocalDate? = null
    }

    data class Pkg(val code: String, val name: String, val size: Double, val used: Double, val expireAt: String = "")

    val accounts = mutableListOf<Account>()

    /** Model id to display name. */
    val models = mutableListOf<Pair<String, String>>()
    private var rotations = 0

    fun reset() {
        accounts.clear()
        models.clear()
    }

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        fun authed(block: (Account) -> MockResponse): MockResponse =
            accounts.firstOrNull { "Bearer ${it.accessToken}" == request.getHeader("Authorization") }?.let(block)
                ?: json("""{"code":401,"msg":"token expired"}""", 401)
        return when ("$host${request.requestUrl?.encodedPath}") {
            "copilot.tencent.com/v2/plugin/auth/token/refresh" -> refresh(request)
            "www.workbuddy.cn/billing/meter/get-user-resource-summary" -> authed(::summary)
            "www.codebuddy.cn/v2/billing/meter/get-user-resource" -> authed(::detail)
            "www.codebuddy.cn/v2/billing/meter/checkin-activity-status" -> authed(::status)
            "www.codebuddy.cn/v2/billing/meter/daily-checkin" -> authed(::checkIn)
            "copilot.tencent.com/v2/enterprises/personal/models", "www.workbuddy.ai/v2/enterprises/personal/models" ->
                authed { modelList() }
            "copilot.tencent.com/v2/chat/completions", "www.workbuddy.ai/v2/chat/completions" -> authed { chatReply(request) }
            else -> null
        }
    }

    private fun refresh(request: RecordedRequest): MockResponse {
        val account = accounts.firstOrNull { it.refreshToken == request.getHeader("X-Refresh-Token") }
            ?: return json("""{"code":401,"msg":"refresh token invalid"}""", 401)
        rotations++
        account.accessToken = "at-r$rotations"
        account.refreshToken = "rt-r$rotations"
        return json("""{"code":0,"data":{"accessToken":"${account.accessToken}","refreshToken":"${account.refreshToken}"},"expires_in":3600}""")
    }

    private fun summary(account: Account) = json(buildJsonObject {
        put("code", 0)
        putJsonObject("data") {
            putJsonArray("Packages") {
                account.packages.forEach { p ->
                    addJsonObject {
                        put("ProductName", p.name)
                        put("PackageCode", p.code)
                        put("CycleRemainCapacity", p.size - p.used)
                        put("CycleUsedCapacity", p.used)
                        put("CycleTotalCapacity", p.size)
                        put("CapacityUnit", "credits")
                    }
                }
            }
        }
    }.toString())

    private fun detail(account: Account) = json(buildJsonObject {
        put("code", 0)
        putJsonObject("data") {
            putJsonObject("Response") {
                putJsonObject("Data") {
                    putJsonArray("Accounts") {
                        account.packages.forEach { p ->
                            addJsonObject {
                                put("PackageCode", p.code)
                                put("PackageName", p.name)
                                put("CycleCapacityRemainPrecise", (p.size - p.used).toString())
                                put("CycleCapacityUsedPrecise", p.used.toString())
                                put("CycleCapacitySizePrecise", p.size.toString())
                                put("ExpiredTime", p.expireAt)
                                put("Status", 0)
                            }
                        }
                    }
                }
            }
        }
    }.toString())

    private fun status(account: Account): MockResponse {
        val today = account.lastCheckin == LocalDate.now()
        return json(
            """{"code":0,"data":{"active":true,"today_checked_in":$today,"streak_days":${account.streakDays},""" +
                """"daily_credit":${account.dailyCredit},"today_credit":${if (today) account.dailyCredit else 0}}}""",
        )
    }

    /** Once a day: the first call gains the daily credit and extends the streak, later ones answer 10001. */
    private fun checkIn(account: Account): MockResponse {
        val today = LocalDate.now()
        if (account.lastCheckin == today) return json("""{"code":10001,"msg":"今日已签到"}""")
        account.streakDays = if (account.lastCheckin == today.minusDays(1)) account.streakDays + 1 else 1
        account.lastCheckin = today
        return json("""{"code":0,"msg":"ok"}""")
    }

    private fun modelList() = json(buildJsonObject {
        putJsonObject("data") {
            putJsonArray("models") { models.forEach { (id, name) -> addJsonObject { put("id", id); put("name", name) } } }
        }
    }.toString())
}
