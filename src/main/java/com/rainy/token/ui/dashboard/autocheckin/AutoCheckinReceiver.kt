/*
 * Handles the daily check-in alarm and the boot-completed broadcast on an IO coroutine, using
 * AutoCheckinManager obtained through the Hilt entry point. The daily alarm runs one check-in pass
 * and then arms the next alarm, while boot only re-arms the alarm.
 */
package com.rainy.token.ui.dashboard.autocheckin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.android.EntryPointAccessors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs the daily check-in in a coroutine, re-arms the schedule,
 * and releases the PendingResult.
 */
class AutoCheckinReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns, so the outer finally must
        // always call finish.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val mgr = EntryPointAccessors
                    .fromApplication(appContext, AutoCheckinEntryPoint::class.java)
                    .autoCheckinManager()
                when (action) {
                    AutoCheckinManager.ACTION_DAILY_CHECKIN -> {
                        try {
                            mgr.runDailyIfDue()
                        } finally {
                            // This is in finally so the next alarm is armed even if the pass
                            // throws, because the alarm fires once and is not re-armed otherwise.
                            mgr.refreshSchedule()
                        }
                    }
                    Intent.ACTION_BOOT_COMPLETED -> mgr.refreshSchedule()
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still ends as cancelled.
                if (e is CancellationException) throw e
                // swallowed: worst case this run is skipped
            } finally {
                pending.finish()
            }
        }
    }
}
