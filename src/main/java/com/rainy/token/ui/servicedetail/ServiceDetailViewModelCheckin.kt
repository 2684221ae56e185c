package com.rainy.token.ui.servicedetail

import com.rainy.token.R
import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.dashboard.errorToUiText

/**
 * Only WORKBUDDY and TRAE make a check-in call; any other service gets the unsupported error at
 * once.
 */
internal suspend fun ServiceDetailViewModel.checkin(service: ServiceType, accountId: String, gen: Int) {
    val checkinState: CheckinState = when (service) {
        ServiceType.WORKBUDDY -> refreshBalanceUseCase.checkInWorkBuddy(accountId).fold(
            onSuccess = { r ->
                when (r.outcome) {
                    // The streak count is shown only when it is positive.
                    WorkBuddyRepository.CheckinOutcome.ALREADY ->
                        CheckinState.Done(
                            if (r.streakDays > 0L) UiText.Resource(R.string.checkin_already_streak, listOf(r.streakDays))
                            else UiText.Resource(R.string.checkin_already),
                        )

                    WorkBuddyRepository.CheckinOutcome.SUCCESS ->
                        // Prefer today's granted credit; fall back to the daily credit when it is not positive.
                        CheckinState.Done(
                            (r.todayCredit.takeIf { it > 0L } ?: r.dailyCredit).let { credit ->
                                if (credit > 0L) UiText.Resource(R.string.checkin_wb_success_credits, listOf(credit))
                                else UiText.Resource(R.string.checkin_success)
                            },
                        )

                    WorkBuddyRepository.CheckinOutcome.FAILED ->
                        CheckinState.Error(
                            if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                            else UiText.Resource(R.string.checkin_failed),
                        )

                    // QUERY is reported as a plain success, without credit details.
                    WorkBuddyRepository.CheckinOutcome.QUERY ->
                        CheckinState.Done(UiText.Resource(R.string.checkin_success))
                }
            },
            onFailure = { CheckinState.Error(errorToUiText(it)) },
        )

        ServiceType.TRAE -> refreshBalanceUseCase.checkInTrae(accountId).fold(
            onSuccess = { r ->
                when (r.outcome) {
                    TraeRepository.CheckinOutcome.SUCCESS -> CheckinState.Done(UiText.Resource(R.string.checkin_success))
                    TraeRepository.CheckinOutcome.ALREADY -> CheckinState.Done(UiText.Resource(R.string.checkin_already))
                    TraeRepository.CheckinOutcome.DEVICE_BLOCKED -> CheckinState.Notice(
                        UiText.Resource(R.string.checkin_trae_device_blocked),
                    )
                    // Retryable and device-blocked outcomes become a Notice rather than an Error;
                    // a blank server message falls back to the retry-later text.
                    TraeRepository.CheckinOutcome.RETRYABLE -> CheckinState.Notice(
                        if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                        else UiText.Resource(R.string.checkin_trae_retry_later),
                    )
                    TraeRepository.CheckinOutcome.INTL_UNSUPPORTED -> CheckinState.Error(UiText.Resource(R.string.checkin_trae_intl), false)
                    // Shows the server message first, then the code when it is zero or above; a
                    // negative code falls back to the generic failure text.
                    TraeRepository.CheckinOutcome.FAILED -> CheckinState.Error(
                        if (r.message.isNotBlank()) UiText.Dynamic(r.message)
                        else if (r.code >= 0L) UiText.Resource(R.string.checkin_trae_failed_code, listOf(r.code))
                        else UiText.Resource(R.string.checkin_failed),
                    )
                }
            },
            onFailure = { CheckinState.Error(errorToUiText(it)) },
        )

        else -> CheckinState.Error(UiText.Resource(R.string.checkin_unsupported))
    }
    // The result is applied only if the generation captured at launch is still current, so a
    // service switch during the suspended call never gets overwritten and skips the preload.
    if (gen == serviceGeneration) {
        _checkinState.value = checkinState
        // Refresh the check-in info after a completed check-in.
        if (checkinState is CheckinState.Done) preloadCheckinInfo(service, accountId)
    }
}
