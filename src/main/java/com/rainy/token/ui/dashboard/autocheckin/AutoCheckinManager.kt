package com.rainy.token.ui.dashboard.autocheckin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.model.CredentialStatus
import com.rainy.token.domain.model.ServiceAccountInfo
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.ZonedDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Daily auto check-in runner.
 *
 * [runDailyIfDue] walks every account of each service in [CHECKIN_SERVICES] and attempts a
 * check-in for those that are configured and not yet marked as checked in today
 * ([CheckinStatusStore]). The daily trigger is a single alarm delivered to
 * [AutoCheckinReceiver], armed or cancelled by [refreshSchedule].
 */
@Singleton
class AutoCheckinManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val refreshBalanceUseCase: RefreshBalanceUseCase,
    private val credentialRepository: CredentialRepository,
    private val checkinStatusStore: CheckinStatusStore,
) {
    /** Per-account outcome of one auto check-in pass. */
    data class ServiceResult(
        val service: ServiceType,
        /** Which account this row is about; null when the account has no usable label. */
        val accountLabel: String? = null,
        /** A new check-in happened this pass (creditsGained may be 0). */
        val newlyCheckedIn: Boolean,
        /** The account ends this pass checked in for today — freshly or already earlier. */
        val checkedInToday: Boolean,
        val creditsGained: Long,
        val message: String,
        /** The check-in attempt for this account failed — it needs attention. */
        val failed: Boolean,
    )

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("auto_checkin", Context.MODE_PRIVATE)

    private val _report = MutableStateFlow<List<ServiceResult>?>(null)
    val report: StateFlow<List<ServiceResult>?> = _report.asStateFlow()
    private val runMutex = Mutex()

    var enabled: Boolean
        get() = prefs().getBoolean(KEY_ENABLED, false)
        set(value) {
            // apply() updates the in-memory preferences at once, so refreshSchedule below already
            // reads the new value.
            prefs().edit().putBoolean(KEY_ENABLED, value).apply()
            // Re-arm or cancel the daily alarm.
            refreshSchedule()
        }

    /**
     * Runs one check-in pass over all accounts of the supported services. Accounts that are not
     * configured or already marked as checked in today are skipped. Concurrent callers are
     * serialized by [runMutex]. Publishes the collected results to [report] when there are any.
     * Returns false when auto check-in is disabled.
     */
    suspend fun runDailyIfDue(): Boolean {
        // The enabled check sits inside the lock, so a pass that was already waiting still stops
        // if auto check-in was switched off in the meantime.
        runMutex.withLock {
            if (!enabled) return false
            val results = mutableListOf<ServiceResult>()
            for (service in CHECKIN_SERVICES) {
                // Every account of the service; fall back to the default account when none are listed.
                val accounts = credentialRepository.accountsFor(service).ifEmpty {
                    listOfNotNull(credentialRepository.getDefaultAccount(service))
                }
                for (account in accounts) {
                    // Nothing stored for this account — don't call the network for it.
                    val status = credentialRepository.statusFor(service, account.id)
                    if (status.state == CredentialStatus.State.NOT_CONFIGURED) continue
                    // Accounts already marked for today are skipped before any network call, so
                    // repeated alarms or manual runs on the same day cost nothing.
                    if (checkinStatusStore.isCheckedToday(service, account.id)) continue
                    runOne(service, account)?.let { results += it }
                }
            }
            // A pass with nothing to report leaves the previous report in place rather than
            // clearing it. An empty pass still returns true.
            if (results.isNotEmpty()) _report.value = results
            return true
        }
    }

    /**
     * Cancels the daily alarm when disabled; otherwise arms it for the next
     * [CHECKIN_HOUR]:[CHECKIN_MINUTE] local time.
     */
    fun refreshSchedule() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AutoCheckinReceiver::class.java).setAction(ACTION_DAILY_CHECKIN)
        // Request code 0 with the same component and action always yields the same PendingIntent.
        // This lets cancel() find the armed alarm and FLAG_UPDATE_CURRENT replace it instead of
        // adding a second one.
        val pi = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (!enabled) {
            am.cancel(pi)
            return
        }
        val next = nextRunTimeMillis()
        // allowWhileIdle lets the alarm fire while the device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi)
    }

    private fun nextRunTimeMillis(): Long {
        val now = ZonedDateTime.now()
        // On a day where 00:05 falls in a clock gap, atZone shifts the time forward instead of
        // failing.
        var next = now.toLocalDate().atTime(CHECKIN_HOUR, CHECKIN_MINUTE).atZone(now.zone)
        // The time is strictly after now. At 00:03 the alarm targets today 00:05. At exactly
        // 00:05, or at 14:00, it targets tomorrow 00:05.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    /** One (service, account) check-in attempt. Failures are recorded via [recordFailure].
     *  Returns null when there is nothing to report (Trae international, or an unsupported
     *  service). */
    private suspend fun runOne(service: ServiceType, account: ServiceAccountInfo): ServiceResult? {
        // A blank label is treated the same as a missing one.
        val label = account.label?.takeIf { it.isNotBlank() }
        when (service) {
            ServiceType.TRAE -> {
                // getOrElse is inline, so the return inside it exits runOne directly with the
                // failure row.
                val daily = refreshBalanceUseCase.checkInTrae(account.id).getOrElse { e ->
                    recordFailure(service, account.id, "FAILED")
                    return failureResult(service, label, account.id, e)
                }
                return when (daily.outcome) {
                    TraeRepository.CheckinOutcome.ALREADY -> ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = true, creditsGained = 0L, message = "", failed = false)
                    TraeRepository.CheckinOutcome.SUCCESS -> ServiceResult(service, label, newlyCheckedIn = true, checkedInToday = true, creditsGained = daily.points, message = "", failed = false)
                    // No row and no status are recorded for this outcome, so the account is
                    // retried on every pass.
                    TraeRepository.CheckinOutcome.INTL_UNSUPPORTED -> null
                    TraeRepository.CheckinOutcome.DEVICE_BLOCKED -> {
                        // Each failure kind stores its own status string so the stored mark tells
                        // them apart.
                        recordFailure(service, account.id, "DEVICE_BLOCKED")
                        ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = false, creditsGained = 0L, message = daily.message, failed = true)
                    }
                    TraeRepository.CheckinOutcome.RETRYABLE -> {
                        recordFailure(service, account.id, "RETRYABLE")
                        ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = false, creditsGained = 0L, message = daily.message, failed = true)
                    }
                    TraeRepository.CheckinOutcome.FAILED -> {
                        recordFailure(service, account.id, "FAILED")
                        ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = false, creditsGained = 0L, message = daily.message, failed = true)
                    }
                }
            }
            ServiceType.WORKBUDDY -> {
                val status = refreshBalanceUseCase.checkInWorkBuddy(account.id).getOrElse { e ->
                    recordFailure(service, account.id, "FAILED")
                    return failureResult(service, label, account.id, e)
                }
                return when (status.outcome) {
                    WorkBuddyRepository.CheckinOutcome.ALREADY -> ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = true, creditsGained = 0L, message = "", failed = false)
                    // Credit today's gain, falling back to dailyCredit when todayCredit is not positive.
                    WorkBuddyRepository.CheckinOutcome.SUCCESS -> {
                        // Example: with todayCredit 0 and dailyCredit 10, gained is 10. With
                        // todayCredit 15, gained is 15.
                        val gained = if (status.todayCredit > 0) status.todayCredit else status.dailyCredit
                        ServiceResult(service, label, newlyCheckedIn = true, checkedInToday = true, creditsGained = gained, message = "", failed = false)
                    }
                    // A query outcome counts as checked in today, but not as a new check-in and
                    // with no credits.
                    WorkBuddyRepository.CheckinOutcome.QUERY -> ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = true, creditsGained = 0L, message = "", failed = false)
                    WorkBuddyRepository.CheckinOutcome.FAILED -> {
                        recordFailure(service, account.id, "FAILED")
                        ServiceResult(service, label, newlyCheckedIn = false, checkedInToday = false, creditsGained = 0L, message = status.message, failed = true)
                    }
                }
            }
            else -> return null
        }
    }

    private fun failureResult(
        service: ServiceType,
        accountLabel: String?,
        accountId: String,
        error: Throwable,
    ): ServiceResult = if (error is RepositoryError.CredentialChanged &&
        checkinStatusStore.isCheckedToday(service, accountId)
    ) {
        // The credential changed during the request, but today is already marked as checked in,
        // so report it as checked in rather than as a failure.
        ServiceResult(service, accountLabel, newlyCheckedIn = false, checkedInToday = true, creditsGained = 0L, message = "", failed = false)
    } else {
        // A null exception message becomes an empty message string.
        ServiceResult(service, accountLabel, newlyCheckedIn = false, checkedInToday = false, creditsGained = 0L, message = error.message.orEmpty(), failed = true)
    }

    /** Records a failure status only when nothing is marked for today yet, so an existing
     *  mark for the same day is never overwritten. */
    private fun recordFailure(service: ServiceType, accountId: String, status: String) {
        if (!checkinStatusStore.isCheckedToday(service, accountId)) {
            checkinStatusStore.record(service, accountId, status)
        }
    }

    /**
     * Observers call this once a report has been shown, so the same results are not shown twice.
     */
    fun consumeReport() {
        _report.value = null
    }

    companion object {
        /** Daily alarm target clock time (local zone). */
        const val CHECKIN_HOUR = 0
        const val CHECKIN_MINUTE = 5

        /** Broadcast action of the daily alarm. */
        const val ACTION_DAILY_CHECKIN = "com.rainy.token.action.DAILY_AUTO_CHECKIN"

        /**
         * The flag is read with default false, so auto check-in stays off until it is explicitly
         * enabled.
         */
        const val KEY_ENABLED = "enabled"
    }
}

/**
 * 支持自动签到的服务白名单。
 */
internal val CHECKIN_SERVICES = listOf(ServiceType.TRAE, ServiceType.WORKBUDDY)
