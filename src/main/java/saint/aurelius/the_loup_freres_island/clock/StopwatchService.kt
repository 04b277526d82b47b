/*
 * Every action arrives through onStartCommand, which updates the prefs and then either posts the
 * foreground notification and stays sticky while running, or removes it and stops. Time is stored
 * as accumulated ms plus a start stamp, so elapsedMs works out the elapsed time on demand instead
 * of ticking, and snapshot reads the same prefs from outside the service.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder

import androidx.core.app.NotificationCompat

import saint.aurelius.the_loup_freres_island.CrashGuard

/**
 * The stopwatch, as a foreground service with an ongoing notification while it runs. Elapsed time,
 * the running flag and the laps live in SharedPreferences.
 */
class StopwatchService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val prefs = prefs(this)
            val running = prefs.getBoolean(KEY_RUNNING, false)
            val now = System.currentTimeMillis()
            // START clears everything first, so earlier laps and time are gone; RESET clears, and
            // the running check below then stops the service. A null action, as on a sticky
            // restart, changes nothing.
            when (intent?.action) {
                "com.example.clock.stopwatch.START" -> prefs.edit().clear().putBoolean(KEY_RUNNING, true)
                    .putLong(KEY_STARTED_AT, now).apply()
                "com.example.clock.stopwatch.PAUSE" -> if (running) {
                    // PAUSE folds the current run into accumulated: started at 1000 and paused at
                    // 4000 stores 3000.
                    prefs.edit().putBoolean(KEY_RUNNING, false).putLong(KEY_ACCUMULATED, elapsedMs(prefs, now)).apply()
                }
                "com.example.clock.stopwatch.RESUME" -> if (!running) {
                    // RESUME keeps accumulated and stamps a new start: resumed at 10000 and read
                    // at 12000 gives 3000 + 2000 = 5000.
                    prefs.edit().putBoolean(KEY_RUNNING, true).putLong(KEY_STARTED_AT, now).apply()
                }
                "com.example.clock.stopwatch.LAP" -> if (running) {
                    // Each lap is the total elapsed at that moment, added to a comma-joined list
                    // such as "3000,5000".
                    prefs.edit().putString(KEY_LAPS, (laps(prefs) + elapsedMs(prefs, now)).joinToString(",")).apply()
                }
                "com.example.clock.stopwatch.RESET" -> prefs.edit().clear().apply()
            }
            // Read again after the edit; apply() updates the in-memory prefs at once, so the new
            // state is seen.
            if (prefs.getBoolean(KEY_RUNNING, false)) {
                // setWhen(now - elapsed) sets the chronometer's zero at the virtual start, so it
                // shows the elapsed time and keeps counting.
                val notification = NotificationCompat.Builder(this, ClockNotifications.STOPWATCH_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                    .setContentTitle("Stopwatch")
                    .setWhen(now - elapsedMs(prefs, now))
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build()
                // The channel must exist before startForeground posts on it.
                ClockNotifications.createChannels(this)
                startForeground(NOTIFICATION_ID, notification)
                return START_STICKY
            }
            // A paused stopwatch also ends the service; its state stays in prefs for RESUME.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (t: Throwable) {
            CrashGuard.writeLog("StopwatchService.onStartCommand", t)
        }
        // Reached when the stopwatch isn't running, or after a caught failure.
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 7502
        private const val KEY_RUNNING = "running"
        private const val KEY_ACCUMULATED = "accumulatedMs"
        private const val KEY_STARTED_AT = "startedAtMs"
        private const val KEY_LAPS = "laps"

        private fun prefs(context: Context) = context.getSharedPreferences("clock_stopwatch", Context.MODE_PRIVATE)

        /** Time counted before the current run, plus the current run while running. */
        private fun elapsedMs(prefs: SharedPreferences, now: Long): Long = prefs.getLong(KEY_ACCUMULATED, 0L) +
            if (prefs.getBoolean(KEY_RUNNING, false)) now - prefs.getLong(KEY_STARTED_AT, now) else 0L

        private fun laps(prefs: SharedPreferences): List<Long> =
            prefs.getString(KEY_LAPS, "").orEmpty().split(',').filter { it.isNotEmpty() }.map { it.toLong() }

        /** The state for readState: running, elapsedMs and laps (the elapsed time at each lap). */
        fun snapshot(context: Context): Map<String, Any?> {
            val prefs = prefs(context)
            return mapOf(
                "running" to prefs.getBoolean(KEY_RUNNING, false),
                "elapsedMs" to elapsedMs(prefs, System.currentTimeMillis()),
                "laps" to laps(prefs),
            )
        }
    }
}
