package com.rainy.token.domain.usecase

import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CodexRepository
import com.rainy.token.data.repository.CommandCodeGoRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.DeepSeekRepository
import com.rainy.token.data.repository.OllamaRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.data.repository.retryOnTransientError
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope

/**
 * 刷新一个服务（多账户服务为一个账户）的余额，并执行 Trae / WorkBuddy 的每日签到。
 * 仓储经 [Provider] 按需取得，各服务的拉取在 `*BalanceFetch` 中。
 */
@Singleton
class RefreshBalanceUseCase @Inject constructor(
    internal val deepSeekRepositoryProvider: Provider<DeepSeekRepository>,
    internal val openCodeGoRepositoryProvider: Provider<OpenCodeGoRepository>,
    internal val commandCodeGoRepositoryProvider: Provider<CommandCodeGoRepository>,
    internal val codexRepositoryProvider: Provider<CodexRepository>,
    internal val ollamaRepositoryProvider: Provider<OllamaRepository>,
    internal val traeRepositoryProvider: Provider<TraeRepository>,
    internal val workBuddyRepositoryProvider: Provider<WorkBuddyRepository>,
    internal val sub2ApiRepositoryProvider: Provider<Sub2ApiRepository>,
    private val credentialRepository: CredentialRepository,
    private val checkinStatusStore: CheckinStatusStore,
) {
    /**
     * [accountId] 为 null 或空白时取该服务的默认账户（单账户服务为空串），
     * 以免仓储回写凭证时按“新账户”保存。
     */
    suspend operator fun invoke(service: ServiceType, accountId: String? = null): Result<ServiceBalance> {
        val id = accountId?.takeIf { it.isNotBlank() } ?: credentialRepository.getDefaultAccount(service)?.id.orEmpty()
        return runInOwnScope { invokeBalance(service, id) }
    }

    /**
     * Fetches the balance for [service], retrying transient failures with the default retry settings.
     * Only account-scoped services receive [accountId].
     */
    internal suspend fun invokeBalance(
        service: ServiceType,
        accountId: String,
    ): Result<ServiceBalance> = when (service) {
        // With no else branch, a new ServiceType value won't compile until it gets its own branch
        // here.
        ServiceType.DEEPSEEK -> retryOnTransientError { fetchDeepseekBalance() }
        ServiceType.OPENCODE_GO -> retryOnTransientError { fetchOpencodeGoBalance() }
        ServiceType.COMMANDCODE_GO -> retryOnTransientError { fetchCommandcodeGoBalance() }
        ServiceType.CODEX -> retryOnTransientError { fetchCodexBalance() }
        ServiceType.OLLAMA -> retryOnTransientError { fetchOllamaBalance() }
        // Account-scoped services start here; only these three calls receive accountId.
        ServiceType.TRAE -> retryOnTransientError { fetchTraeBalance(accountId) }
        ServiceType.WORKBUDDY -> retryOnTransientError { fetchWorkbuddyBalance(accountId) }
        ServiceType.SUB2API -> retryOnTransientError { fetchSub2apiBalance(accountId) }
    }

    /** Runs [block] inside its own coroutine scope and returns its result. */
    internal suspend fun <T> runInOwnScope(
        block: suspend () -> T,
    ): T = coroutineScope { block() }

    internal suspend fun fetchDeepseekBalance(): Result<ServiceBalance> = DeepSeekBalanceFetch(this)()

    internal suspend fun fetchOpencodeGoBalance(): Result<ServiceBalance> = OpenCodeGoBalanceFetch(this)()

    internal suspend fun fetchCommandcodeGoBalance(): Result<ServiceBalance> = CommandCodeGoBalanceFetch(this)()

    internal suspend fun fetchCodexBalance(): Result<ServiceBalance> = CodexBalanceFetch(this)()

    internal suspend fun fetchOllamaBalance(): Result<ServiceBalance> = OllamaBalanceFetch(this)()

    internal suspend fun fetchTraeBalance(accountId: String): Result<ServiceBalance> = TraeBalanceFetch(this, accountId)()

    internal suspend fun fetchWorkbuddyBalance(accountId: String): Result<ServiceBalance> =
        WorkBuddyBalanceFetch(this, accountId)()

    internal suspend fun fetchSub2apiBalance(accountId: String): Result<ServiceBalance> =
        Sub2ApiBalanceFetch(this, accountId)()

    /** WorkBuddy 每日签到；SUCCESS / ALREADY 记入 [CheckinStatusStore]，当天不再重复签到。 */
    suspend fun checkInWorkBuddy(accountId: String): Result<WorkBuddyRepository.CheckinStatus> =
        workBuddyRepositoryProvider.get().checkIn(accountId).onSuccess { status ->
            when (status.outcome) {
                WorkBuddyRepository.CheckinOutcome.SUCCESS -> checkinStatusStore.record(
                    ServiceType.WORKBUDDY, accountId, CheckinStatusStore.STATUS_SUCCESS,
                    credits = if (status.todayCredit > 0) status.todayCredit else status.dailyCredit,
                )
                WorkBuddyRepository.CheckinOutcome.ALREADY ->
                    checkinStatusStore.record(ServiceType.WORKBUDDY, accountId, CheckinStatusStore.STATUS_ALREADY)
                else -> Unit
            }
        }

    /** Trae 每日签到；SUCCESS / ALREADY 记入 [CheckinStatusStore]。 */
    suspend fun checkInTrae(accountId: String): Result<TraeRepository.CheckinResult> =
        traeRepositoryProvider.get().checkIn(accountId).onSuccess { result ->
            when (result.outcome) {
                TraeRepository.CheckinOutcome.SUCCESS -> checkinStatusStore.record(
                    ServiceType.TRAE, accountId, CheckinStatusStore.STATUS_SUCCESS, credits = result.points,
                )
                TraeRepository.CheckinOutcome.ALREADY ->
                    checkinStatusStore.record(ServiceType.TRAE, accountId, CheckinStatusStore.STATUS_ALREADY)
                else -> Unit
            }
        }
}
