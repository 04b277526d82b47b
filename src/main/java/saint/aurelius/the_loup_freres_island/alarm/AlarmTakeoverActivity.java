/*
 * Full-screen alarm screen that wakes the device, appears over the lock screen and shows the
 * ringing alarm. setUpAlarmScreen reads the alarm id from the launching intent and has
 * AlarmDisplayBinder fill the views and wire the buttons. It then blocks Back and subscribes to
 * the ringing state, which also decides whether volume keys get swallowed. A clock label is
 * refreshed every second between onResume and onPause. onNewIntent rebinds the views for a newly
 * delivered alarm id. Any failure during setup is logged and the activity finishes.
 */
package saint.aurelius.the_loup_freres_island.alarm;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import callbacks.TakeoverAction;

import com.gdelataillade.alarm.services.AlarmRingingLiveData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import observers.RingingObserver;

import saint.aurelius.the_loup_freres_island.CrashGuard;
import saint.aurelius.the_loup_freres_island.R;

public final class AlarmTakeoverActivity extends ComponentActivity {

    /**
     * Alarm id used when the intent is missing or has no alarmId extra.
     */
    public static final int DEFAULT_ID = 0;
    /**
     * Main-looper handler, so clock updates touch views on the UI thread.
     */
    public final Handler mainHandler;
    public int alarmId;
    /**
     * Kept so onDestroy can unregister the same observer it registered.
     */
    public RingingObserver takeoverObserver;
    /**
     * Reposts itself every 1000 ms; it is started in onResume and stopped in onPause.
     */
    public final Runnable clockRunnable;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(int i) {
            this();
        }
    }

    public AlarmTakeoverActivity() {
        mainHandler = new Handler(Looper.getMainLooper());
        clockRunnable = new Runnable() {
            @Override
            public final void run() {
                AlarmTakeoverActivity activity = AlarmTakeoverActivity.this;

                // 24-hour format, e.g. 07:05. The one-second tick means a minute change shows
                // within a second.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                TextView clockText = (TextView) activity.findViewById(R.id.clock);
                clockText.setText(sdf.format(new Date()));
                activity.mainHandler.postDelayed(this, 1000);
            }
        };
    }

    // Volume keys are swallowed while the alarm is ringing.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Boolean.TRUE.equals treats a null, not-yet-set value as not ringing.
        if (Boolean.TRUE.equals(AlarmRingingLiveData.Companion.getInstance().getValue())) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Returning true consumes the event, so the system volume does not change.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void setUpAlarmScreen() {
        // API 27 and later use the activity methods; older versions fall back to window flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            Object keyguardService = getSystemService(Context.KEYGUARD_SERVICE);
            // A service that is not a KeyguardManager is treated as absent, so no dismiss request
            // is made.
            if (!(keyguardService instanceof KeyguardManager)) {
                keyguardService = null;
            }
            KeyguardManager keyguardManager = (KeyguardManager) keyguardService;
            if (keyguardManager != null) {
                // Passing a null callback means the outcome of the dismiss request is not
                // observed.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before bindAlarmView looks up views from the decor view.
        setContentView(R.layout.activity_alarm_takeover);

        Intent intent = getIntent();
        alarmId = intent != null ? intent.getIntExtra("alarmId", DEFAULT_ID) : DEFAULT_ID;

        View decorView = getWindow().getDecorView();

        AlarmDisplayBinder.bindAlarmView(this, decorView, alarmId);

        // Two TakeoverAction objects on this activity, told apart only by 0 and 1, serve as the id
        // source and the close action for both buttons.
        TakeoverAction alarmIdSource = new TakeoverAction(this, 0);

        TakeoverAction close = new TakeoverAction(this, 1);

        AlarmDisplayBinder.bindButtons(this, decorView, alarmIdSource, close);

        // An enabled callback tied to this lifecycle intercepts every Back press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back is ignored while the alarm screen is shown.
            @Override
            public final void handleOnBackPressed() {
            }
        });

        takeoverObserver = new RingingObserver(this, 2);

        // Observing with this activity as lifecycle owner ties delivery to its lifecycle;
        // onDestroy also removes the observer explicitly.
        AlarmRingingLiveData.Companion.getInstance().observe(this, takeoverObserver);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any Throwable is logged under its own tag, and the activity finishes instead of staying
        // half built.
        try {
            setUpAlarmScreen();
        } catch (Throwable t) {
            CrashGuard.writeLog(CrashGuard.INSTANCE, "AlarmTakeoverActivity.onCreate", t, 12);
            try {
                finish();
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public final void onDestroy() {
        // The observer is still null if setup failed before it was created.
        if (takeoverObserver != null) {
            AlarmRingingLiveData.Companion.getInstance().removeObserver(takeoverObserver);
        }
        takeoverObserver = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent makes later getIntent calls return this one.
        setIntent(intent);
        // Keeps the current id when the new intent has no alarmId extra. Only the views are
        // rebound here; the buttons keep their listeners.
        alarmId = intent.getIntExtra("alarmId", alarmId);
        AlarmDisplayBinder.bindAlarmView(this, getWindow().getDecorView(), alarmId);
    }

    @Override
    public final void onPause() {
        // Stops the one-second tick while the screen is not in the foreground.
        mainHandler.removeCallbacks(clockRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Removing first prevents a second chain of ticks if one is still queued.
        mainHandler.removeCallbacks(clockRunnable);
        mainHandler.post(clockRunnable);
    }
}
