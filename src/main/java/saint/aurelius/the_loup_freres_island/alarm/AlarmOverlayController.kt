package saint.aurelius.the_loup_freres_island.alarm

import android.app.KeyguardManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.gdelataillade.alarm.services.AlarmRingingLiveData
import saint.aurelius.the_loup_freres_island.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows the alarm takeover as a system overlay window on top of other apps, for
 * ringing alarms and for finished timers.
 */
object AlarmOverlayController {
    private const val TAG = "AlarmOverlayController"

    /**
     * View, observer and clock fields are touched only on the main looper; show and hide post here
     * rather than running on the caller's thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ringingObserver: Observer<Boolean>? = null
    private var view: View? = null
    private var wm: WindowManager? = null
    private var clockRunnable: Runnable? = null

    @JvmStatic
    fun show(
        context: Context,
        alarmId: Int,
    ) {
        // The application context is captured so the posted work does not keep the caller's
        // context alive.
        val applicationContext = context.applicationContext
        handler.post { showOnMain(applicationContext, alarmId, false, null) }
    }

    /**
     * Shows the takeover for a finished timer with [label]; dismissing it stops
     * [saint.aurelius.the_loup_freres_island.clock.TimerSoundService].
     */
    @JvmStatic
    fun showForTimer(context: Context, label: String) {
        val applicationContext = context.applicationContext
        // Timer mode passes alarm id 0, which is never used because the alarm binder and ringing
        // observer are skipped.
        handler.post { showOnMain(applicationContext, 0, true, label) }
    }

    @JvmStatic
    fun hide() {
        handler.post { hideOnMain() }
    }

    private fun hideOnMain() {
        // Removed first, otherwise the clock keeps reposting itself every second after the overlay
        // is gone.
        clockRunnable?.let { handler.removeCallbacks(it) }
        clockRunnable = null
        ringingObserver?.let { AlarmRingingLiveData.getInstance().removeObserver(it) }
        ringingObserver = null
        // Fields are cleared even if removeView throws, so a later show is not blocked by the view
        // check.
        try {
            view?.let { wm?.removeView(it) }
        } catch (_: Exception) {
        }
        view = null
        wm = null
    }

    /** Hides the overlay once the alarm stops ringing. */
    private fun observeRinging() {
        ringingObserver = Observer<Boolean> { onRingingChanged(it) }
            .also { AlarmRingingLiveData.getInstance().observeForever(it) }
    }

    private fun onRingingChanged(ringing: Boolean) {
        // Goes through hide, so removal is posted and runs after this callback returns.
        if (!ringing) hide()
    }

    @JvmStatic
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** True when the overlay permission is granted and the keyguard is not locked. */
    @JvmStatic
    fun shouldUseOverlay(context: Context): Boolean {
        val canOverlay = Settings.canDrawOverlays(context)

        // Without the overlay permission we cannot draw anyway, so skip the keyguard check.
        if (!canOverlay) return false

        val locked = (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
            ?.isKeyguardLocked == true
        return !locked
    }

    private fun showOnMain(context: Context, alarmId: Int, forTimer: Boolean, timerTitle: String?) {
        // Only one overlay at a time: a show while one is up is ignored, even for another alarm or
        // a timer.
        if (view != null) return
        if (!canDrawOverlays(context)) {
            Log.w(TAG, "canDrawOverlays=false, overlay skipped")
            return
        }
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val overlayView = LayoutInflater.from(context)
            .inflate(R.layout.activity_alarm_takeover, null, false)
        if (forTimer) {
            // A null label is treated as empty and shows "Timer finished".
            bindTimerDisplay(overlayView, timerTitle ?: "")
            bindTimerButtons(context, overlayView)
        } else {
            AlarmDisplayBinder.bindAlarmView(context, overlayView, alarmId)
            AlarmDisplayBinder.bindButtons(
                context,
                overlayView,
                { alarmId },
                { hide() },
            )
            // Only alarms hide themselves when ringing stops; a timer overlay stays until
            // dismissed.
            observeRinging()
        }
        startClock(overlayView)
        // Full-screen overlay that shows over the lock screen, turns the screen on and keeps it on
        // while shown.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT,
        )
        try {
            manager.addView(overlayView, params)
            // Stored only after addView succeeds, so after a failed add view stays null and a
            // later show can try again; the clock and observer started for it are released.
            view = overlayView
            wm = manager
        } catch (e: Exception) {
            Log.e(TAG, "addView failed: ${e.message}", e)
            hideOnMain()
        }
    }

    /**
     * Fill the timer overlay view with the timer's label. The character labels and
     * the snooze button are hidden in timer mode.
     */
    private fun bindTimerDisplay(root: View, title: String) {
        root.findViewById<TextView>(R.id.alarm_name).text =
            if (title.isEmpty())
                "Timer finished"
            else
                "Timer: $title"
        root.findViewById<TextView>(R.id.character_name).visibility = View.GONE
        root.findViewById<TextView>(R.id.character_text).visibility = View.GONE
        root.findViewById<Button>(R.id.snooze_button).visibility = View.GONE
    }

    /** Dismiss stops the timer sound service and hides the overlay. */
    private fun bindTimerButtons(context: Context, root: View) {
        root.findViewById<Button>(R.id.dismiss_button).setOnClickListener {
            // Explicit intent from package and class name; a failing stopService is ignored so
            // hide still runs.
            val svc = android.content.Intent().setClassName(
                context.packageName,
                "saint.aurelius.the_loup_freres_island.clock.TimerSoundService",
            )
            try {
                context.stopService(svc)
            } catch (_: Exception) {
            }
            hide()
        }
    }

    private fun startClock(root: View) {
        val clock = root.findViewById<TextView>(R.id.clock)
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        clockRunnable = object : Runnable {
            override fun run() {
                clock.text = formatter.format(Date())
                // Reschedules itself every second until hideOnMain removes it.
                handler.postDelayed(this, 1_000L)
            }
        }
        handler.post(clockRunnable!!)
    }
}
