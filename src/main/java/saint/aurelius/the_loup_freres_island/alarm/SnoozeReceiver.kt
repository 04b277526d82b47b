package saint.aurelius.the_loup_freres_island.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.gdelataillade.alarm.alarm.AlarmService
import com.gdelataillade.alarm.api.AlarmApiImpl
import com.gdelataillade.alarm.services.AlarmStorage
import saint.aurelius.the_loup_freres_island.CrashGuard
import java.util.Date

class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any throwable is reported instead of rethrown, so a failed snooze does not escape
        // onReceive.
        try {
            snoozeAlarm(context, intent)
        } catch (e: Throwable) {
            CrashGuard.writeLog(TAG, e)
        }
    }

    private companion object {
        /**
         * Reschedules the stored alarm with the broadcast's id for the snooze minutes saved in the
         * Flutter preferences, records the snooze time there and stops the ringing alarm.
         */
        fun snoozeAlarm(context: Context, intent: Intent) {
            val id = intent.getIntExtra("id", 0)
            if (id == 0) {
                // Without an id there is no alarm to snooze.
                Log.w(TAG, "snooze broadcast with id=0, ignoring")
                return
            }

            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Per-alarm key; when it is missing the snooze is 5 minutes.
            val rawMinutes = prefs.getLong("flutter.character_alarm_display.snooze_minutes_$id", 5L)
            // 0 or negative becomes 1; 10 stays 10.
            val minutes = (if (rawMinutes < 1L) 1L else rawMinutes).toInt() // at least one minute
            // The 1000L keeps the product a Long; 5 minutes adds 300000 ms to now.
            val snoozedAtMillis = System.currentTimeMillis() + minutes * 60 * 1000L

            val stored = AlarmStorage(context).getSavedAlarms().find { it.id == id }
            if (stored == null) {
                // No stored alarm to reschedule from; still stop the ringing one.
                Log.w(TAG, "no stored AlarmSettings for $id — cannot snooze")
                stopRingingAlarm(id)
                return
            }

            // Only the time changes; the id and other settings are kept, so the snooze replaces
            // the same alarm id.
            val snoozed = stored.copy(
                dateTime = Date(snoozedAtMillis),
            )
            // Both keys get the same target time; apply writes them asynchronously.
            prefs.edit()
                .putLong("flutter.character_alarm_pending_snooze_regen.$id", snoozedAtMillis)
                .putLong("flutter.character_alarm_snoozed_until.$id", snoozedAtMillis)
                .apply()

            // The ringing alarm is stopped before the snooze is scheduled under the same id.
            stopRingingAlarm(id)
            try {
                AlarmApiImpl(context).setAlarm(snoozed)
                Log.d(TAG, "snoozed alarm $id for $minutes min (at $snoozedAtMillis)")
            } catch (e: Exception) {
                Log.e(TAG, "failed to schedule snooze for $id: ${e.message}", e)
            }
        }

        /** Stops the ringing alarm [id] if an AlarmService is running. */
        fun stopRingingAlarm(id: Int) {
            val service = AlarmService.getInstance()
            if (service == null) {
                Log.w(TAG, "no ringing AlarmService for $id — nothing to stop")
                return
            }
            service.handleStopAlarmCommand(id)
        }

        const val TAG = "SnoozeReceiver"
    }
}
