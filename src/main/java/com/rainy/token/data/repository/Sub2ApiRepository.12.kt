package com.rainy.token.data.repository

import com.rainy.token.domain.model.Sub2DailyUsage
import com.rainy.token.domain.model.Sub2ModelStat
import com.rainy.token.domain.model.Sub2UsageDetail
import java.math.BigDecimal
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Singleton
class Sub2ApiRepository @Inject constructor(
    private val json: Json
) {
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
        }.sortedBy { it.date }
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
}
