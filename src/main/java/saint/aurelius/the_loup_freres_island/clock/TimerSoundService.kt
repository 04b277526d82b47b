/*
 * Rings a finished countdown timer. onStartCommand runs startRinging, which builds the ring
 * notification, enters the foreground under notification id 7503, shows the takeover through the
 * overlay controller or TimerTakeoverActivity, takes a wake lock and starts a looping alarm
 * MediaPlayer. The overlay choice is made once and decides both the notification channel and how
 * the takeover is shown. player, wakeLock and foregroundStarted are shared by startRinging, the
 * failure path in onStartCommand and onDestroy. onDestroy releases them, hides the overlay and
 * cancels id 7503, and ringingState is true from the start of ringing until then.
 */
package saint.aurelius.the_loup_freres_island.clock

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData

import saint.aurelius.the_loup_freres_island.CrashGuard
import saint.aurelius.the_loup_freres_island.alarm.AlarmOverlayController

/**
 * Plays the countdown-timer alarm sound as a foreground service and brings
 * up the timer takeover.
 *
 * The ring notification's "Stop" action and its delete intent both go to
 * [StopTimerSoundReceiver].
 */
class TimerSoundService : Service() {
    /**
     * Looping ringtone player. A repeat start replaces it, and onDestroy stops and releases it.
     */
    private var player: MediaPlayer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set only after startForeground succeeds, so the failure path knows whether it still has to
     * enter the foreground before it leaves it.
     */
    private var foregroundStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On failure, tear everything down and don't ask to be restarted.
        return try {
            // Returns START_STICKY normally, or START_NOT_STICKY when ringing fell back to a plain
            // notification.
            startRinging(intent)
        } catch (t: Throwable) {
            CrashGuard.writeLog("TimerSoundService.onStartCommand", t)
            try {
                // If startRinging threw before reaching the foreground, enter it now with the
                // placeholder under the same id, then leave it again just below.
                if (!foregroundStarted) {
                    try {
                        @Suppress("DEPRECATION")
                        run {
                            val n = buildPlaceholderNotification()
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                startForeground(7503, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                            } else {
                                startForeground(7503, n)
                            }
                            foregroundStarted = true
                        }
                    } catch (_: Throwable) {
                    }
                }
                // Each teardown step has its own try, so one failing call doesn't skip the rest of
                // the cleanup or stopSelf.
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } catch (_: Throwable) {
                }
                foregroundStarted = false
                try {
                    wakeLock?.takeIf { it.isHeld }?.release()
                } catch (_: Throwable) {
                }
                wakeLock = null
                stopSelf()
            } catch (_: Throwable) {
            }
            START_NOT_STICKY
        }
    }

    private fun startRinging(intent: Intent?): Int {
        ClockNotifications.createChannels(this)
        // Set before any step that can throw, so observers see ringing even on a degraded or
        // failed path. onDestroy resets it.
        ringingState.value = true

        // A missing label becomes empty, which selects the generic "Timer finished" title.
        val label = intent?.getStringExtra("label").orEmpty()

        // Decide up front whether the overlay is the takeover; the ring
        // notification's channel and full-screen intent depend on it.
        val useOverlay = AlarmOverlayController.shouldUseOverlay(this)
        // A null here means the placeholder goes into the foreground instead. If entering the
        // foreground also fails, nothing is posted at all.
        val notification = try {
            buildRingNotification(label, useOverlay)
        } catch (e: Exception) {
            Log.e(
                "TimerSoundService",
                "Building the ring notification failed; ringing with a placeholder: ${e.message}",
                e,
            )
            null
        }

        // True only when startForeground threw. The ring then goes on as a plain notification, and
        // the return value asks the system not to restart the service.
        val degraded = try {
            @Suppress("DEPRECATION")
            run {
                val fallback = notification ?: buildPlaceholderNotification()
                // API 34 and up passes the media-playback foreground type explicitly. Older
                // releases use the two-argument overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(7503, fallback, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    startForeground(7503, fallback)
                }
                foregroundStarted = true
            }
            false
        } catch (e: Exception) {
            Log.e("TimerSoundService", "Entering foreground failed; degrading to notification-only ring: ${e.message}", e)
            if (notification != null) {
                try {
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Uses the same id as the foreground notification, so the cancel in onDestroy
                    // clears it on either path.
                    nm.notify(7503, notification)
                } catch (e2: Exception) {
                    Log.e("TimerSoundService", "Posting fallback ring notification failed: ${e2.message}", e2)
                }
            }
            true
        }

        if (useOverlay) {
            AlarmOverlayController.showForTimer(this, label)
        } else {
            Log.w("TimerSoundService", "AlarmOverlayController: shouldUseOverlay=false (no permission, or keyguard up)")
            try {
                // Without the overlay, try opening the takeover directly. If the start is blocked,
                // the full-screen intent on the loud ring notification (set only when the overlay
                // is off) is still there to reach it.
                val activityIntent = Intent(this, TimerTakeoverActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("label", label)
                }
                startActivity(activityIntent)
            } catch (e: SecurityException) {
                Log.w("TimerSoundService", "Direct takeover startActivity blocked: ${e.message}")
            } catch (e: Exception) {
                Log.w("TimerSoundService", "Direct takeover startActivity failed: ${e.message}")
            }
        }

        // A repeat start keeps the lock it already holds instead of creating a second one.
        if (wakeLock?.isHeld != true) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
                "loupfreres:timer_sound",
            ).apply {
                // Not reference-counted, so the single release in onDestroy fully drops it.
                setReferenceCounted(false)
                // 10 * 60 * 1000 = 600,000 ms, so the lock lapses after ten minutes even if
                // onDestroy never runs.
                acquire(10 * 60 * 1000L)
            }
        }

        // Release any player from an earlier start first, so a repeat start never layers two
        // sounds.
        try { player?.release() } catch (_: Throwable) {}
        // Prefer the system alarm ringtone, falling back to the notification
        // ringtone.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // With neither default URI, the service still stays in the foreground and shows the
        // takeover, but plays nothing.
        if (uri == null) {
            Log.w("TimerSoundService", "no alarm or notification ringtone — ringing silently")
        } else {
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(this@TimerSoundService, uri)
                isLooping = true
                // prepareAsync returns at once, and playback starts only when the prepared
                // callback fires.
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        }

        // A degraded ring has no foreground notification backing it, so it is not marked sticky.
        return if (degraded) START_NOT_STICKY else START_STICKY
    }

    override fun onDestroy() {
        // Each release is wrapped on its own, so a player in a bad state can't stop the wake lock,
        // overlay and notification cleanup.
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Throwable) {}
        wakeLock = null
        // Hide the takeover overlay.
        AlarmOverlayController.hide()
        // Drop the ring notification.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(7503)
        } catch (_: Throwable) {}
        foregroundStarted = false
        ringingState.value = false
        super.onDestroy()
    }

    /**
     * Builds the ring notification. When the overlay path is NOT in use, the
     * full-screen intent launches [TimerTakeoverActivity] directly and the
     * loud channel is used. When the overlay path IS in use, the full-screen
     * intent is dropped and the quiet channel is used, since the overlay is
     * the takeover. Tapping the notification always opens the takeover.
     */
    private fun buildRingNotification(label: String, willUseOverlay: Boolean): Notification {
        val tapIntent = Intent(this, TimerTakeoverActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("label", label)
        // FLAG_UPDATE_CURRENT makes a repeat ring refresh the label extra on the existing
        // PendingIntent for request code 10.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // On API 34 and up, the creator explicitly allows background activity starts for the tap
        // and full-screen intent that open the takeover.
        val openPi = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val opts = ActivityOptions.makeBasic().apply {
                setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
            }
            PendingIntent.getActivity(
                this,
                10,
                tapIntent,
                piFlags,
                opts.toBundle(),
            )
        } else {
            PendingIntent.getActivity(
                this,
                10,
                tapIntent,
                piFlags,
            )
        }

        // This one PendingIntent serves as both the Stop action and the delete intent, so swiping
        // the notification away sends the same broadcast as pressing Stop.
        val stopPi = PendingIntent.getBroadcast(
            this,
            11,
            Intent(this, StopTimerSoundReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val channelId = if (willUseOverlay)
            "clock_timer_fired_quiet"
        else
            "clock_timer_fired"
        val priority = if (willUseOverlay) NotificationCompat.PRIORITY_LOW
                       else NotificationCompat.PRIORITY_MAX
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(if (label.isEmpty()) "Timer finished" else "Timer: $label")
            .setContentText("Tap to dismiss")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(priority)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_lock_silent_mode, "Stop", stopPi)
            .setDeleteIntent(stopPi)
            .apply {
                if (!willUseOverlay) {
                    setFullScreenIntent(openPi, true)
                }
            }
            .build()
    }

    /**
     * Minimal quiet-channel notification with no actions or tap intent. It lets the service enter
     * the foreground when the real notification couldn't be built or startRinging failed.
     */
    private fun buildPlaceholderNotification(): Notification {
        return NotificationCompat.Builder(this, "clock_timer_fired_quiet")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Timer finished")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * Shared by every instance and exposed to Java as a static field. It is true while ringing
         * and reset to false in onDestroy.
         */
        @JvmField
        val ringingState = MutableLiveData(false)
    }
}
