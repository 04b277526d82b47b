/*
 * Each alarm id keys two entries in the clock_scheduler prefs: a String "trigger|label" under
 * upcoming_<id> and a Long trigger under chip_<id>. scheduleUpcoming and scheduleAlarmClock write
 * them as they arm AlarmManager, cancelAlarm and removeSchedule delete them, and restoreAlarms
 * reads them back and tells the two kinds apart by value type. The alarm id is also every
 * PendingIntent's request code, so each alarm's intents stay apart and a later call with the same
 * id replaces the earlier one.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Schedules each alarm's upcoming pre-alert (delivered to [UpcomingAlarmReceiver]) and its
 * status-bar alarm-clock chip, and stores both so that restoreAlarms can set them again.
 */
object ClockScheduler {
    /** How long before its alarm a pre-alert shows. */
    private const val UPCOMING_LEAD_MS = 2L * 60L * 60L * 1000L
    /**
     * UPDATE_CURRENT lets a later call with the same id swap in new extras such as label and time;
     * IMMUTABLE is the mutability flag that newer Android releases require.
     */
    private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun prefs(context: Context) = context.getSharedPreferences("clock_scheduler", Context.MODE_PRIVATE)

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun upcomingIntent(context: Context, id: Int, triggerAtMillis: Long, label: String) =
        Intent(context, UpcomingAlarmReceiver::class.java)
            .setAction("saint.aurelius.clock.alarm.UPCOMING_FIRE")
            .putExtra("alarmId", id)
            .putExtra("label", label)
            .putExtra("triggerAtMillis", triggerAtMillis)

    /** Sets the pre-alert of alarm [id] ahead of [triggerAtMillis], or sends it at once when that moment has passed. */
    @JvmStatic
    fun scheduleUpcoming(id: Int, triggerAtMillis: Long, context: Context, label: String) {
        // Stored before either branch runs, so restoreAlarms finds it. A label that holds '|'
        // survives, because the trigger is read before the first '|' and the label after it.
        prefs(context).edit().putString("upcoming_$id", "$triggerAtMillis|$label").apply()
        val intent = upcomingIntent(context, id, triggerAtMillis, label)
        // Two hours ahead: an alarm at 10:00 gives 08:00. If it is already 09:00 that moment has
        // passed, so the pre-alert goes out at once.
        val fireAt = triggerAtMillis - UPCOMING_LEAD_MS
        if (fireAt <= System.currentTimeMillis()) {
            context.sendBroadcast(intent)
        } else {
            // setAndAllowWhileIdle can fire during Doze but isn't exact to the millisecond.
            alarmManager(context).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, fireAt, PendingIntent.getBroadcast(context, id, intent, PI_FLAGS),
            )
        }
    }

    /** Cancels the pre-alert of alarm [id], removes its notification and its stored entry. */
    @JvmStatic
    fun cancelAlarm(context: Context, id: Int) {
        // Extras don't take part in matching, so an intent without them cancels the scheduled one.
        alarmManager(context).cancel(PendingIntent.getBroadcast(context, id, upcomingIntent(context, id, 0L, ""), PI_FLAGS))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id + 7600)
        prefs(context).edit().remove("upcoming_$id").apply()
    }

    /** Shows the status-bar alarm-clock chip for alarm [id] at [triggerAtMillis]. */
    @JvmStatic
    fun scheduleAlarmClock(context: Context, id: Int, triggerAtMillis: Long) {
        // The chip shows the next alarm-clock time; with a null show intent, tapping it opens
        // nothing set here.
        alarmManager(context).setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, null), noOpPendingIntent(context, id))
        prefs(context).edit().putLong("chip_$id", triggerAtMillis).apply()
    }

    /** The chip's operation: a broadcast that nothing receives, built the same way each time so that cancel matches it. */
    @JvmStatic
    fun noOpPendingIntent(context: Context, id: Int): PendingIntent = PendingIntent.getBroadcast(
        context, id, Intent("saint.aurelius.clock.alarm.CHIP").setPackage(context.packageName), PI_FLAGS,
    )

    @JvmStatic
    fun removeSchedule(context: Context, id: Int) {
        prefs(context).edit().remove("chip_$id").apply()
    }

    /** Sets every stored pre-alert and chip whose alarm is still ahead again (after boot, a clock change or an update). */
    @JvmStatic
    fun restoreAlarms(context: Context) {
        val now = System.currentTimeMillis()
        for ((key, value) in prefs(context).all) {
            // Keys are prefix_id, so both upcoming_12 and chip_12 give 12.
            val id = key.substringAfter('_').toInt()
            if (value is String) {
                val triggerAtMillis = value.substringBefore('|').toLong()
                // A trigger less than two hours away is sent at once by scheduleUpcoming; triggers
                // already past are skipped.
                if (triggerAtMillis > now) scheduleUpcoming(id, triggerAtMillis, context, value.substringAfter('|'))
            } else if (value is Long && value > now) {
                scheduleAlarmClock(context, id, value)
            }
        }
    }
}
