// Stands in for DeepSeek's open platform API (api.deepseek.com): GET /user/balance with a Bearer API key.
package com.rainy.token.stubs

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class DeepSeekStub : StubService {
    /** API key → (topped-up, granted) balance in CNY. Unknown keys get 401. */
    val balances = ConcurrentHashMap<String, Pair<Double, Double>>()

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        if (host != "api.deepseek.com" || request.path != "/user/balance") return null
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val (toppedUp, granted) = balances[key] ?: return json("""{"error":{"message":"Authentication Fails"}}""", 401)
        fun money(v: Double) = String.format(Locale.US, "%.2f", v)
        return json(
            """{"is_available":${toppedUp + granted > 0},"balance_infos":[{"currency":"CNY",""" +
                """"total_balance":"${money(toppedUp + granted)}","granted_balance":"${money(granted)}",""" +
                """"topped_up_balance":"${money(toppedUp)}"}]}""",
        )
    }
}
