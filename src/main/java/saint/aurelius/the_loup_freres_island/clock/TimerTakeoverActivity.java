/*
 * Short-lived activity that wakes the screen and appears over the lock screen. It immediately
 * starts MainActivity with a timer-expired action and the timer's label, then finishes without a
 * transition animation. Window flags are set before super.onCreate, and failures at either stage
 * are logged rather than thrown.
 */
package saint.aurelius.the_loup_freres_island.clock;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import saint.aurelius.the_loup_freres_island.CrashGuard;
import saint.aurelius.the_loup_freres_island.MainActivity;

public final class TimerTakeoverActivity extends Activity {

    public final void launchMainActivity() {
        Intent intent = getIntent();
        // The label becomes an empty string when the intent or its label extra is null.
        String label = (intent == null || (intent.getStringExtra("label")) == null) ? "" : intent.getStringExtra("label");

        Intent mainIntent = new Intent();
        mainIntent.setComponent(new ComponentName(this, MainActivity.class));
        // MainActivity receives this custom action together with the label extra.
        mainIntent.setAction("org.example.clock.TIMER_EXPIRED");
        // NEW_TASK and CLEAR_TOP let an existing MainActivity be brought forward, with any
        // activities above it cleared.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainIntent.putExtra("label", label);
        startActivity(mainIntent);

        // No transition animation when handing over to the main activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 and later set open and close transitions separately; older versions use the
            // single pending-transition call.
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            // Flags are added before super.onCreate. A failure here is only logged and does not
            // stop the handover.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
            // On API 27 and later the activity methods are applied as well as the window flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
        } catch (Throwable t) {
            CrashGuard.writeLog(CrashGuard.INSTANCE, "TimerTakeoverActivity.preSuperFlags", t, 12);
        }

        super.onCreate(savedInstanceState);

        try {
            // If the handover fails, the error is logged and the activity finishes, so it does not
            // linger without content.
            launchMainActivity();
        } catch (Throwable t) {
            CrashGuard.writeLog(CrashGuard.INSTANCE, "TimerTakeoverActivity.onCreate", t, 12);
            try {
                finish();
            } catch (Throwable ignored2) {}
        }
    }
}
