/*
 * Reads the device's boot counter from global settings, returning -1 when it is missing or cannot
 * be read.
 */
package saint.aurelius.the_loup_freres_island.clock;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public final class ClockBoot {
    public static final ClockBoot instance = new ClockBoot();

    private ClockBoot() {
    }

    public static int getBootCount(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return Settings.Global.getInt(resolver, "boot_count", -1);
        } catch (Exception ignored) {
            // Failures also give -1, so a caller cannot tell a missing setting from an error.
            return -1;
        }
    }
}
