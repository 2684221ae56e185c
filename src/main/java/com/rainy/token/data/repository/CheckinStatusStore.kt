/*
 * Persists the latest check-in outcome for each service and optional account as a small JSON
 * string in the private "checkin_status" preferences, and answers whether that outcome counts as
 * done for today. record and markChecked write one key per service and account, always stamping
 * today's local date. lastRecord reads that key back and, when it is absent, builds a SUCCESS
 * record from the older date-only keys. isCheckedToday and lastCheckinDate both go through
 * lastRecord and accept only SUCCESS or ALREADY.
 */
package com.rainy.token.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class CheckinStatusStore @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * A snapshot rebuilt on each read; service and accountId come from the caller's arguments, not
     * from the stored JSON.
     */
    data class CheckinRecord(
        val service: String,
        val accountId: String?,
        val checkinDate: String,
        val status: String,
        val checkinId: String?,
        val credits: Long,
        val updatedAt: Long
    )

    companion object {
        const val STATUS_SUCCESS = "SUCCESS"
        const val STATUS_ALREADY = "ALREADY"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_RETRYABLE = "RETRYABLE"
        const val STATUS_DEVICE_BLOCKED = "DEVICE_BLOCKED"

        private const val KEY_DATE = "date"
        private const val KEY_STATUS = "status"
        private const val KEY_ID = "id"
        private const val KEY_CREDITS = "credits"
        private const val KEY_UPDATED_AT = "updated_at"
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("checkin_status", Context.MODE_PRIVATE)

    fun isCheckedToday(service: ServiceType, accountId: String? = null): Boolean {
        val record = lastRecord(service, accountId) ?: return false
        // Dates are compared as ISO strings in the device's default zone, so a SUCCESS written
        // yesterday reads false after local midnight, and a FAILED, RETRYABLE or DEVICE_BLOCKED
        // record from today also gives false.
        return record.checkinDate == LocalDate.now().toString() &&
            (record.status == STATUS_SUCCESS || record.status == STATUS_ALREADY)
    }

    fun lastRecord(service: ServiceType, accountId: String? = null): CheckinRecord? {
        val prefs = prefs()
        val key = recordKey(service, accountId)
        val raw = prefs.getString(key, null)
        // A value that is present but cannot be parsed returns null here and does not fall through
        // to the legacy key.
        if (raw != null) {
            return runCatching {
                val json = JSONObject(raw)
                // Missing fields read as "" or 0, and an explicit JSON null or a blank id becomes
                // a null checkinId.
                CheckinRecord(
                    service = service.storageKey,
                    accountId = accountId,
                    checkinDate = json.optString(KEY_DATE),
                    status = json.optString(KEY_STATUS),
                    checkinId = if (json.isNull(KEY_ID)) null else json.optString(KEY_ID).takeIf { it.isNotBlank() },
                    credits = json.optLong(KEY_CREDITS),
                    updatedAt = json.optLong(KEY_UPDATED_AT)
                )
            }.getOrNull()
        }
        // Fall back to the older date-only storage format
        val legacyDate = legacyDate(service, accountId) ?: return null
        // Legacy entries kept only a date, so they are treated as a successful check-in with no
        // id, zero credits and zero updatedAt.
        return CheckinRecord(
            service = service.storageKey,
            accountId = accountId,
            checkinDate = legacyDate,
            status = STATUS_SUCCESS,
            checkinId = null,
            credits = 0,
            updatedAt = 0
        )
    }

    fun lastCheckinDate(service: ServiceType, accountId: String? = null): String? {
        val record = lastRecord(service, accountId) ?: return null
        // The date is returned even when it is not today.
        return record.takeIf { it.status == STATUS_SUCCESS || it.status == STATUS_ALREADY }?.checkinDate
    }

    fun record(
        service: ServiceType,
        accountId: String? = null,
        status: String,
        checkinId: String? = null,
        credits: Long = 0,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        // The date is always today's, even when updatedAt is a time supplied by the caller.
        val json = JSONObject().apply {
            put(KEY_DATE, LocalDate.now().toString())
            put(KEY_STATUS, status)
            // JSONObject.NULL keeps the key present, so the reader's isNull check maps it back to
            // a null id.
            put(KEY_ID, checkinId ?: JSONObject.NULL)
            put(KEY_CREDITS, credits)
            put(KEY_UPDATED_AT, updatedAt)
        }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a lastRecord call made right after sees the new value.
        prefs().edit().putString(recordKey(service, accountId), json.toString()).apply()
    }

    fun markChecked(service: ServiceType, accountId: String? = null) {
        // Overwrites any earlier record for the day with ALREADY, zero credits and no id.
        record(service, accountId, STATUS_ALREADY)
    }

    /**
     * Null and blank accountId share the unscoped key; for example, accountId "a" gives
     * "checkin_record_<storageKey>:a", while "" gives "checkin_record_<storageKey>".
     */
    private fun recordKey(service: ServiceType, accountId: String?): String =
        "checkin_record_${service.storageKey}${if (accountId.isNullOrBlank()) "" else ":$accountId"}"

    private fun legacyDate(service: ServiceType, accountId: String?): String? {
        val prefs = prefs()
        // The scoped legacy key is tried first; only accountId "default" also falls back to the
        // unscoped legacy key, so the old date is read for that account.
        val scopedKey = "last_checkin_${service.storageKey}${if (accountId.isNullOrBlank()) "" else ":$accountId"}"
        return prefs.getString(scopedKey, null)
            ?: if (accountId == "default") prefs.getString("last_checkin_${service.storageKey}", null) else null
    }
}
