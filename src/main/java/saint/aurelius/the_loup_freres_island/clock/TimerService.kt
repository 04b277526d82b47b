/*
 * Timer state lives in the clock_timer prefs as a state string (running or paused) with the end
 * time, remaining time, duration and label; no state means no timer. Every action edits the prefs
 * and then calls show(), which rebuilds the notification from them and, while the timer runs,
 * posts fire on the main handler for the end time. fire clears the prefs, starts the sound service
 * and calls show(), which then finds no state and stops the service.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import saint.aurelius.the_loup_freres_island.CrashGuard

/**
 * The countdown timer, as a foreground service with an ongoing notification while it runs or is
 * paused. Its state lives in SharedPreferences, so it survives the process and a reboot; at the
 * end it starts [TimerSoundService] with the label and clears itself.
 */
class TimerService : Service() {
    /**
     * A main-looper handler, so fire runs on the main thread; it is removed before each re-post
     * and on destroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val fire = Runnable {
        val prefs = prefs(this)
        val label = prefs.getString(KEY_LABEL, "").orEmpty()
        // Cleared before the sound starts, so the show() below stops this service and a later
        // restoreTimer finds nothing running.
        prefs.edit().clear().apply()
        ContextCompat.startForegroundService(this, Intent(this, TimerSoundService::class.java).putExtra("label", label))
        show()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            val prefs = prefs(this)
            val state = prefs.getString(KEY_STATE, null)
            val now = System.currentTimeMillis()
            when (intent?.action) {
                "com.example.clock.timer.START" -> {
                    // A missing durationMs gives 0, so the end is now and the timer fires at once.
                    val durationMs = intent.getLongExtra("durationMs", 0L)
                    // durationMs is kept only for snapshot; the countdown works from the end time.
                    prefs.edit().putString(KEY_STATE, RUNNING).putLong(KEY_DURATION, durationMs)
                        .putLong(KEY_END, now + durationMs).putString(KEY_LABEL, intent.getStringExtra("label").orEmpty())
                        .apply()
                }
                "com.example.clock.timer.PAUSE" -> if (state == RUNNING) {
                    // PAUSE stores what is left: end 70000 paused at 40000 gives 30000, never
                    // below 0.
                    prefs.edit().putString(KEY_STATE, PAUSED).putLong(KEY_REMAINING, remainingMs(prefs, now)).apply()
                }
                "com.example.clock.timer.RESUME" -> if (state == PAUSED) {
                    // RESUME sets a new end from the remaining time: resumed at 100000 gives end
                    // 130000.
                    prefs.edit().putString(KEY_STATE, RUNNING).putLong(KEY_END, now + prefs.getLong(KEY_REMAINING, 0L)).apply()
                }
                "com.example.clock.timer.CANCEL" -> prefs.edit().clear().apply()
            }
            // Any other start (a restart by the system, restoreTimer) re-arms from the stored state.
            show()
        } catch (t: Throwable) {
            CrashGuard.writeLog("TimerService.onStartCommand", t)
            // A failure stops the service, and the stored state stays.
            stopSelf()
            START_NOT_STICKY
        }
    }

    /** Counts down to the stored end, shows the paused time left, or stops once nothing is stored. */
    private fun show(): Int {
        // Dropping any pending fire first means each show() leaves at most one scheduled.
        handler.removeCallbacks(fire)
        val prefs = prefs(this)
        val state = prefs.getString(KEY_STATE, null)
        if (state == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val label = prefs.getString(KEY_LABEL, "").orEmpty()
        val builder = NotificationCompat.Builder(this, ClockNotifications.TIMER_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(if (label.isEmpty()) "Timer" else "Timer: $label")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (state == RUNNING) {
            val end = prefs.getLong(KEY_END, 0L)
            builder.setWhen(end).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
            // The delay is end minus now: end 70000 at 10000 waits 60000, and an end already past
            // gives 0, so it fires on the next loop.
            handler.postDelayed(fire, (end - System.currentTimeMillis()).coerceAtLeast(0L))
        } else {
            // formatElapsedTime takes seconds: 30000 ms gives 00:30.
            builder.setContentText("Paused, ${DateUtils.formatElapsedTime(prefs.getLong(KEY_REMAINING, 0L) / 1000L)} left")
        }
        ClockNotifications.createChannels(this)
        startForeground(NOTIFICATION_ID, builder.build())
        // Sticky, so the system restarts the service with a null intent, which runs show() again
        // from the prefs.
        return START_STICKY
    }

    override fun onDestroy() {
        // Keeps a pending fire from running after the service is gone.
        handler.removeCallbacks(fire)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 7501
        private const val KEY_STATE = "state"
        private const val KEY_DURATION = "durationMs"
        private const val KEY_END = "endAtMs"
        private const val KEY_REMAINING = "remainingMs"
        private const val KEY_LABEL = "label"
        private const val RUNNING = "running"
        private const val PAUSED = "paused"

        private fun prefs(context: Context) = context.getSharedPreferences("clock_timer", Context.MODE_PRIVATE)

        private fun remainingMs(prefs: android.content.SharedPreferences, now: Long) =
            (prefs.getLong(KEY_END, now) - now).coerceAtLeast(0L)

        /** The state for readState: running, paused, durationMs, remainingMs, endAtMs while running, label. */
        fun snapshot(context: Context): Map<String, Any?> {
            val prefs = prefs(context)
            val state = prefs.getString(KEY_STATE, null)
            return mapOf(
                "running" to (state == RUNNING),
                "paused" to (state == PAUSED),
                "durationMs" to prefs.getLong(KEY_DURATION, 0L),
                "remainingMs" to when (state) {
                    // Time left while running is worked out now, not read from the prefs.
                    RUNNING -> remainingMs(prefs, System.currentTimeMillis())
                    PAUSED -> prefs.getLong(KEY_REMAINING, 0L)
                    else -> 0L
                },
                "endAtMs" to if (state == RUNNING) prefs.getLong(KEY_END, 0L) else null,
                "label" to prefs.getString(KEY_LABEL, null),
            )
        }

        /** After a reboot: a running timer's service is started again; one whose end has passed rings at once. */
        fun restoreTimer(context: Context) {
            // Only a running timer is started again; a paused one is left alone.
            if (prefs(context).getString(KEY_STATE, null) == RUNNING) {
                ContextCompat.startForegroundService(context, Intent(context, TimerService::class.java))
            }
        }
    }
}
