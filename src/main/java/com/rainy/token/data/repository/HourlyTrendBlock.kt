/*
 * Fetches one day's hourly usage trend from the Sub2API panel snapshot endpoint with a bearer
 * token, turning most failures into an empty successful list.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.Sub2DailyUsage
import java.time.LocalDate

internal class HourlyTrendBlock(
    private val date: LocalDate,
    private val repository: Sub2ApiRepository
) {
    suspend operator fun invoke(base: String, cred: Credential.Sub2ApiCredential, token: String): Result<List<Sub2DailyUsage>> {
        val auth = Sub2ApiRepository.AuthHeader("Authorization", "Bearer $token")
        // LocalDate.toString gives an ISO date, used as both start and end so the window covers
        // only that day.
        val day = date.toString()
        val resp = repository.get(
            base = base,
            pathAndQuery = "/api/v1/usage/dashboard/snapshot-v2?start_date=$day&end_date=$day" +
                "&granularity=hour&include_trend=true&include_model_stats=false&include_group_stats=false" +
                "&timezone=${repository.tzParam()}",
            auth = auth
        )
        if (resp == null) return Result.success(emptyList())
        // Only 401 and 403 become failures so the caller can ask for a new login; null responses,
        // other non-2xx codes and parse errors all yield an empty list.
        if (resp.code == 401 || resp.code == 403) {
            return Result.failure(RepositoryError.InvalidCredential("Sub2API 面板登录已失效，请重新网页登录"))
        }
        if (resp.code !in 200..299) return Result.success(emptyList())
        return Result.success(runCatching { repository.parsePanelTrend(resp.body) }.getOrDefault(emptyList()))
    }
}
