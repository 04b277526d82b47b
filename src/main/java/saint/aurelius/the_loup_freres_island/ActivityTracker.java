/*
 * Writes straight into two static fields of CrashGuard from the lifecycle callbacks, which the
 * platform delivers in lifecycle order on the main thread, so nothing here locks. A startedCount
 * above zero means some activity is between its start and its stop.
 */
package saint.aurelius.the_loup_freres_island;

import android.app.Activity;
import android.os.Bundle;

/**
 * Keeps CrashGuard's current activity name and started-activity count
 * in step with the activity lifecycle.
 */
public final class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {
    public ActivityTracker() {
    }

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
        // Create, start and resume all set the name, so the latest of these wins.
        CrashGuard.currentActivity = a.getClass().getSimpleName();
    }

    @Override
    public void onActivityResumed(Activity a) {
        // Resuming an activity that was paused behind another takes the name back.
        CrashGuard.currentActivity = a.getClass().getSimpleName();
    }

    @Override
    public void onActivityPaused(Activity a) { /* paused, so currentActivity stays*/
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        // Cleared only if the destroyed class still holds the name, so a newer activity's name
        // survives.
        if (a.getClass().getSimpleName().equals(CrashGuard.currentActivity)) {
            CrashGuard.currentActivity = null;
        }
    }

    @Override
    public void onActivityStarted(Activity a) {
        // Counted once per start, so two visible activities give 2, and the count returns to 0
        // only after both have stopped.
        CrashGuard.startedCount++;
        CrashGuard.currentActivity = a.getClass().getSimpleName();
    }

    @Override
    public void onActivityStopped(Activity a) {
        // Keeps the count from going negative when a stop arrives without a counted start.
        if (CrashGuard.startedCount > 0) CrashGuard.startedCount--;
    }
}
