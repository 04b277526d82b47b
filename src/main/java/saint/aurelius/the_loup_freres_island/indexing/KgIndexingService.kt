/*
 * Keeps indexing work alive as a foreground service that is driven only by intent actions. START
 * takes its title, posts an indeterminate notification, promotes the service to the foreground and
 * takes a timed partial wake lock. UPDATE re-arms that lock and reposts the same notification id
 * with the stage text and progress. STOP releases the lock, removes the notification and stops the
 * service. The wake lock and title are the shared state, so a title set by START carries into
 * later UPDATEs. Failures are logged through CrashGuard, and in onStartCommand the lock is then
 * released and the service stopped.
 */
package saint.aurelius.the_loup_freres_island.indexing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import saint.aurelius.the_loup_freres_island.CrashGuard

/**
 * A foreground service that keeps us alive during indexing.
 *
 * Semantics:
 * - Keeps the process in memory and owns a PartialWakeLock so the OS doesn't kill us.
 * - Shows a STICKY notification (ongoing + won't dismiss) with determinate progress or indeterminate spinner.
 * - Self-heals: onTimeout() frees the wakelock and stops itself; START re-entry re-arms if alive.
 */
class KgIndexingService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Replaced only by a START that carries a "title" extra and reused by every UPDATE, so a START
     * without the extra keeps the previous title.
     */
    private var title: String = "Working…"

    companion object {
        const val NOTIFICATION_ID = 7421
        /**
         * 35 × 60 × 1000 = 2,100,000 ms; each acquire lapses after this, so the lock drops by
         * itself if no START or UPDATE arrives in that window.
         */
        private const val TIMEOUT_MS = 35L * 60L * 1000L // 35 minutes
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (wakeLock == null) {
            @Suppress("DEPRECATION")
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "loupfreres:kg_indexing").apply {
                // With reference counting off, repeated acquires from START and UPDATE do not
                // stack, so a single release frees the lock.
                setReferenceCounted(false)
                acquire(TIMEOUT_MS)
            }
        } else {
            // Re-acquiring an existing lock restarts its 35-minute timeout rather than creating a
            // second lock.
            wakeLock?.acquire(TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        // Clearing the field makes the next acquireWakeLock build a fresh lock instead of reusing
        // a released one.
        wakeLock = null
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Channels exist only from Android O, and this channel id must match the one
            // buildNotification passes to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val ch = NotificationChannel(
                    "kg_indexing_fg",
                    "Shardy Indexing",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Progress of Shardy operations"
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        } catch (t: Throwable) {
            CrashGuard.writeLog("KgIndexingService.onCreate", t)
        }
    }

    private fun buildNotification(current: Int, total: Int, contentTitle: String, text: String): Notification {
        val b = NotificationCompat.Builder(this, "kg_indexing_fg")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(contentTitle)
            .setContentText(if (text.isEmpty()) "Working…" else text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // A total of zero or less, which is the default when the extra is missing, shows a
        // spinner; for example current 3 and total 10 shows a bar at 30%.
        if (total > 0) {
            b.setProgress(total, current, false)
        } else {
            b.setProgress(0, 0, true)
        }
        return b.build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A null intent, as on a system restart, changes nothing and asks not to be restarted.
            if (intent == null) return START_NOT_STICKY
            when (intent.action) {
                "saint.aurelius.kg.START" -> {
                    title = intent.getStringExtra("title") ?: title
                    val n = buildNotification(0, 0, title, "Starting…")
                    // From Q the foreground type is passed explicitly, and data sync is declared
                    // here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startForeground(
                            NOTIFICATION_ID,
                            n,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                        )
                    } else {
                        startForeground(NOTIFICATION_ID, n)
                    }
                    // The lock is taken only after the service is in the foreground.
                    acquireWakeLock()
                }
                "saint.aurelius.kg.UPDATE" -> {
                    // Every progress update re-arms the lock, so steady updates keep it held past
                    // a single timeout.
                    acquireWakeLock()
                    val text = intent.getStringExtra("stage") ?: ""
                    val current = intent.getIntExtra("current", 0)
                    val total = intent.getIntExtra("total", 0)
                    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(NOTIFICATION_ID, buildNotification(current, total, title, text))
                }
                "saint.aurelius.kg.STOP" -> {
                    // The lock is released before the notification is removed, so it cannot
                    // outlive the stopped service.
                    releaseWakeLock()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        } catch (t: Throwable) {
            CrashGuard.writeLog("KgIndexingService.onStartCommand", t)
            // Self-heal by releasing wakelock and stopping.
            try {
                releaseWakeLock()
                stopSelf()
            } catch (_: Throwable) {}
        }
        return START_NOT_STICKY
    }

    /**
     * Called by the system when the foreground service's time limit elapses; the cleanup mirrors
     * STOP.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Self-heal by freeing resources and stopping the service.
        try {
            releaseWakeLock()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } catch (t: Throwable) {
            CrashGuard.writeLog("KgIndexingService.onTimeout", t)
        }
    }

    override fun onDestroy() {
        // Covers ways of being destroyed that never send STOP.
        releaseWakeLock()
        super.onDestroy()
    }
}
