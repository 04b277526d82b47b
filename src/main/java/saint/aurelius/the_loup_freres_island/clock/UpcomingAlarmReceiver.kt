/*
 * Posts a silent pre-alert for a scheduled alarm when the UPCOMING_FIRE broadcast arrives with an
 * alarmId. onReceive only wraps showUpcomingNotification and logs any throwable through
 * CrashGuard, so a malformed intent can't crash the receiver. The notification opens MainActivity
 * with openAlarmList set and shows the ring time. When the trigger time is known, it counts down
 * to that time and times out then. alarmId + 7600 serves as both the request code and the
 * notification id, so a repeat broadcast for the same alarm replaces its earlier pre-alert.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import saint.aurelius.the_loup_freres_island.CrashGuard

/**
 * Posts a quiet "Upcoming alarm" notification in the `clock_upcoming_alarm`
 * channel ahead of an alarm. The notification id is alarmId + 7600, and
 * tapping it opens the alarm list.
 */
class UpcomingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            showUpcomingNotification(context, intent)
        } catch (t: Throwable) {
            CrashGuard.writeLog("UpcomingAlarmReceiver", t)
        }
    }

    private fun showUpcomingNotification(context: Context, intent: Intent) {
        // Other actions are ignored, as is an intent without alarmId, since -1 is the default for
        // a missing extra.
        if (intent.action != "saint.aurelius.clock.alarm.UPCOMING_FIRE") return
        val alarmId = intent.getIntExtra("alarmId", -1)
        if (alarmId == -1) return
        val label = intent.getStringExtra("label").orEmpty()
        // 0 means unknown. The body then reads "Rings soon", and neither the countdown nor the
        // timeout is set.
        val triggerAtMillis = intent.getLongExtra("triggerAtMillis", 0L)
        ClockNotifications.createChannels(context)

        // Explicit component with the launcher action and category. CLEAR_TOP drops activities
        // above an existing MainActivity instead of stacking a new one.
        val appLaunch = android.content.Intent().apply {
            component = android.content.ComponentName(
                context.packageName,
                "saint.aurelius.the_loup_freres_island.MainActivity"
            )
            action = "android.intent.action.MAIN"
            addCategory("android.intent.category.LAUNCHER")
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openAlarmList", true)
        }
        val activityPi = PendingIntent.getActivity(
            context,
            alarmId + 7600,
            appLaunch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = if (label.isEmpty()) "Upcoming alarm" else "Upcoming: $label"
        // The body shows the absolute clock time the alarm rings at.
        val body = if (triggerAtMillis > 0L) {
            // Always 24-hour time in the device locale, e.g. "Rings at 07:05".
            val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            "Rings at ${sdf.format(java.util.Date(triggerAtMillis))}"
        } else {
            "Rings soon"
        }

        // Clamped at zero, so a past or unknown trigger sets no timeout. For example, a trigger
        // 90,000 ms ahead gives remaining = 90,000.
        val remaining = (triggerAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        val builder = NotificationCompat.Builder(context, "clock_upcoming_alarm")
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(activityPi)
            .setSound(null)
        // With a known trigger time, show a chronometer counting down to it.
        if (triggerAtMillis > 0L) {
            builder.setWhen(triggerAtMillis)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
        }
        // Auto-dismiss at the alarm's fire time so a stale pre-alert can't
        // linger after the alarm rings.
        if (remaining > 0L) {
            builder.setTimeoutAfter(remaining)
        }
        val notification = builder.build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(alarmId + 7600, notification)
    }
}
