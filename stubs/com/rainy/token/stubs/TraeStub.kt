// Stands in for Trae's API hosts (trae-api-cn.mchost.guru for CN, a0ai-api-sg.byteintlapi.com for INTL), called
// with "Authorization: Cloud-IDE-JWT <jwt>": credit packs, the daily check-in, the model list and the chat endpoint.
package com.rainy.token.stubs

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class TraeStub : StubService {
    /** One account: its credit packs and check-in state. */
    class Account(val jwt: String) {
        val packs = mutableListOf<Pack>()
        var points = 0L
        var lastCheckin: LocalDate? = null
    }

    /** [limit] null means an unlimited pack. */
    data class Pack(val name: String, val limit: Long?, val used: Double, val work: Boolean = false)

    val accounts = mutableListOf<Account>()

    /** Model id to display name. */
    val models = mutableListOf<Pair<String, String>>()

    /** Device ids the check-in refuses. */
    val blockedDevices = mutableSetOf<String>()
    var dailyPoints = 10L

    fun reset() {
        accounts.clear()
        models.clear()
        blockedDevices.clear()
    }

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "trae-api-cn.mchost.guru" && host != "a0ai-api-sg.byteintlapi.com") return null
        fun authed(block: (Account) -> MockResponse): MockResponse =
            accounts.firstOrNull { "Cloud-IDE-JWT ${it.jwt}" == request.getHeader("Authorization") }?.let(block)
                ?: json("""{"code":401,"message":"unauthorized"}""", 401)
        return when (request.requestUrl?.encodedPath) {
            "/api/remote/v1/user/credits" -> authed(::credits)
            "/api/remote/v1/user/checkin" -> authed { checkIn(it, request) }
            "/api/remote/v1/models" -> authed { modelList() }
            "/api/agent/v3/llm_utils_chat" -> authed { chatReply(request) }
            else -> null
        }
    }

    private fun credits(account: Account) = json(buildJsonObject {
        put("code", 0)
        putJsonObject("data") {
            putJsonArray("packs") {
                account.packs.forEach { p ->
                    addJsonObject {
                        put("name", p.name)
                        put("type", if (p.work) "work" else "general")
                        put("limit", p.limit)
                        put("used", p.used)
                        put("unlimited", p.limit == null)
                    }
                }
            }
        }
    }.toString())

    /** Once a day: the first call gains [dailyPoints], later ones answer 20001; a blocked device gets 20002. */
    private fun checkIn(account: Account, request: RecordedRequest): MockResponse {
        val device = Json.parseToJsonElement(request.body.readUtf8()).jsonObject["device_id"]?.jsonPrimitive?.contentOrNull
        if (device in blockedDevices) return json("""{"code":20002,"message":"设备存在风险"}""")
        if (account.lastCheckin == LocalDate.now()) return json("""{"code":20001,"message":"今日已签到"}""")
        account.lastCheckin = LocalDate.now()
        account.points += dailyPoints
        return json("""{"code":0,"message":"ok","data":{"points":$dailyPoints}}""")
    }

    private fun modelList() = json(buildJsonObject {
        putJsonObject("data") {
            putJsonArray("list") {
                addJsonObject {
                    putJsonArray("models") {
                        models.forEach { (id, name) -> addJsonObject { put("name", id); put("display_name", name) } }
                    }
                }
            }
        }
    }.toString())
}
