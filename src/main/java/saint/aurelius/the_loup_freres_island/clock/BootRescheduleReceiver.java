/*
 * Re-registers scheduled alarms through ClockScheduler after a reboot, a clock or time-zone
 * change, or an update of this app. After a full boot it also restores the running timer, each
 * step with its own error logging. onReceive wraps everything in a catch-all so a failure is only
 * logged.
 */
package saint.aurelius.the_loup_freres_island.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import saint.aurelius.the_loup_freres_island.CrashGuard;

public final class BootRescheduleReceiver extends BroadcastReceiver {

    public static void handleBootAction(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        switch (action) {
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.LOCKED_BOOT_COMPLETED":
            case "android.intent.action.QUICKBOOT_POWERON":
            // The HTC quick-boot action is handled the same way as a normal boot.
            case "com.htc.intent.action.QUICKBOOT_POWERON": {
                // Runs even on the locked boot. If it throws, the timer restore below is skipped
                // and the error reaches onReceive.
                ClockScheduler.restoreAlarms(context);

                // The timer is only resumed once the user has unlocked the device.
                if (!action.equals("android.intent.action.LOCKED_BOOT_COMPLETED")) {
                    // Timer errors are caught here under a separate tag, leaving the
                    // already-restored alarms in place.
                    try {
                        TimerService.Companion.restoreTimer(context);
                    } catch (Throwable t) {
                        CrashGuard.writeLog(CrashGuard.INSTANCE, "BootRescheduleReceiver.timer", t, 12);
                    }
                }
                return;
            }
            // Time and zone changes restore alarms only; the timer is left alone.
            case "android.intent.action.TIME_SET":
            case "android.intent.action.TIMEZONE_CHANGED": {
                ClockScheduler.restoreAlarms(context);
                return;
            }
            case "android.intent.action.MY_PACKAGE_REPLACED": {
                ClockScheduler.restoreAlarms(context);
                return;
            }
            // Any other action is ignored.
            default:
                return;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Catching Throwable keeps a failure from escaping the receiver.
        try {
            handleBootAction(context, intent);
        } catch (Throwable t) {
            CrashGuard.writeLog(CrashGuard.INSTANCE, "BootRescheduleReceiver", t, 12);
        }
    }
}
