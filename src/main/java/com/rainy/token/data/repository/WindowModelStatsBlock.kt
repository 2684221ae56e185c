/*
 * Fetches the panel's per-model usage dashboard for a fixed start date, end date and time zone,
 * and parses it into model stats sorted by cost, highest first. The result is wrapped in
 * WindowModelStats with its second field set to false. The invoke signature matches the block that
 * PanelAutoRefresh takes: base, credential and token. A null response becomes Unknown, a panel
 * failure is returned as is, and any parse exception becomes ParseError with MALFORMED_RESPONSE.
 */
package com.rainy.token.data.repository

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.Sub2ModelStat

internal class WindowModelStatsBlock(
    private val repository: Sub2ApiRepository,
    private val start: String,
    private val end: String,
    private val tz: String,
) {
    suspend operator fun invoke(
        base: String,
        credential: Credential.Sub2ApiCredential,
        token: String,
    ): Result<Sub2ApiRepository.WindowModelStats> {
        val resp = repository.get(
            base,
            "/api/v1/usage/dashboard/models?start_date=$start&end_date=$end&model_source=requested&timezone=$tz",
            Sub2ApiRepository.AuthHeader("Authorization", "Bearer $token"),
        )
            ?: return Result.failure(RepositoryError.Unknown(IllegalStateException("获取窗口模型统计失败")))
        // The panel failure is checked before parsing, so an error response surfaces as its own
        // error rather than as a parse failure.
        repository.panelFailure(resp)?.let { return Result.failure(it) }
        return runCatching { repository.parsePanelModels(resp.body) }.fold(
            onSuccess = { list ->
                val sorted = list.sortedWith(ModelCostDescendingComparator())
                Result.success(
                    Sub2ApiRepository.WindowModelStats(
                        sorted,
                        false,
                    )
                )
            },
            onFailure = { e ->
                Result.failure(RepositoryError.ParseError(RepositoryError.ParseErrorReason.MALFORMED_RESPONSE, "面板响应解析失败: ${e.message}"))
            },
        )
    }
}

/** Sorts by cost descending. */
private class ModelCostDescendingComparator : Comparator<Sub2ModelStat> {
    /**
     * The arguments are swapped to reverse natural order, so costs 1.0 and 3.0 sort as 3.0, 1.0.
     */
    override fun compare(a: Sub2ModelStat, b: Sub2ModelStat): Int =
        compareValues(b.cost, a.cost)
}
