/*
 * Creates all five notification channels in one call, so any service can call createChannels just
 * before startForeground without tracking whether it ran already.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The notification channels that the clock's services and receivers post on. */
object ClockNotifications {
    /**
     * TIMER_CHANNEL and STOPWATCH_CHANNEL are the channel ids the services name; the other three
     * ids appear only as literals below.
     */
    const val TIMER_CHANNEL = "clock_timer"
    const val STOPWATCH_CHANNEL = "clock_stopwatch"

    @JvmStatic
    fun createChannels(context: Context) {
        // Channels exist only from API 26; creating an existing one again changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Timer and stopwatch channels are low importance, so their ongoing notifications make no
        // sound; only clock_timer_fired is high.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel("clock_timer_fired", "Timer alarm", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel("clock_timer_fired_quiet", "Timer alarm (overlay)", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("clock_upcoming_alarm", "Upcoming alarms", NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) },
                NotificationChannel(TIMER_CHANNEL, "Timer", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(STOPWATCH_CHANNEL, "Stopwatch", NotificationManager.IMPORTANCE_LOW),
            ),
        )
    }
}
