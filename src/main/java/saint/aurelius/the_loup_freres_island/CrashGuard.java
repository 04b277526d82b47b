package saint.aurelius.the_loup_freres_island;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Writes JVM error reports into app_flutter/logs.
 *
 * - Fatal errors get their own crash_jvm_*.log file.
 * - "Caught" errors are appended to jvm_guard.log, which is rotated
 *   once it grows past 256 KiB.
 */
public final class CrashGuard {

    // ----- Activity context -----

    public static volatile String currentActivity = null;

    /**
     * Raised on each activity start and lowered on stop, never below zero.
     */
    public static volatile int startedCount;

    // ----- File locations -----

    public static volatile Context appContext;

    /**
     * Single shared instance, passed to writeLog.
     */
    public static final CrashGuard INSTANCE = new CrashGuard();

    private CrashGuard() {
    }

    /**
     * Logs a throwable to logcat and writes a report with process, thread
     * and activity info plus the stack trace into the logs folder.
     *
     * @param guard     the CrashGuard instance
     * @param where     where the catch occurred
     * @param t         the thrown object
     * @param mask      if bit 4 is set the error is logged as caught, otherwise as fatal
     */
    public static void writeLog(CrashGuard guard, String where, Throwable t, int mask) {
        // The value-4 bit clear means fatal: 0 gives a fatal report in its own file, 4 gives a
        // caught one appended to jvm_guard.log.
        boolean fatal = (mask & 4) == 0;

        // Mirror into logcat so `adb logcat -s CrashGuard` shows it too.
        if(fatal) Log.e("CrashGuard", "FATAL in " + where, t);
        else Log.w("CrashGuard", "caught in " + where, t);

        // File writing to app_flutter/logs/...
        try {
            Context ctx = appContext;
            // Until the application stores its context, only the logcat line above is written.
            if(ctx == null) return;


            // A failure to get or create the folder drops only the file write.
            File dir = null;
            try {
                dir = new File(ctx.getDir("app_flutter", Context.MODE_PRIVATE), "logs");
                if(!dir.exists()) dir.mkdirs();
            } catch(Throwable ignored) {
                dir = null;
            }

            if (dir == null) return;

            String text = buildReport(ctx, where, t, fatal);

            if (fatal) {
                File out = new File(dir, "crash_jvm_" + System.currentTimeMillis() + ".log");
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(text.getBytes(Charsets.UTF_8));
                } catch (Throwable ignored) {

                }
            } else {
                File out = new File(dir, "jvm_guard.log");
                // Rotation runs before opening, so once the old file passed 256 KiB this append
                // starts a new file.
                rotateLogFile(out);
                try (FileOutputStream stream = new FileOutputStream(out, true)) {
                    stream.write(text.getBytes(Charsets.UTF_8));
                } catch (Throwable ignored) {

                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** The caught-error form (mask 12) that the Kotlin classes call. */
    public static void writeLog(String where, Throwable t) {
        writeLog(INSTANCE, where, t, 12);
    }

    /**
     * Builds the text body of a crash or guard log.
     * Includes a banner, timestamp, caller tag, process name,
     * thread name, last active activity name with the started count,
     * and the stack trace of the caught throwable
     */
    public static String buildReport(Context ctx, String where, Throwable t, boolean fatal) {
        StringBuilder sb = new StringBuilder();

        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        String banner = fatal ? "JVM FATAL" : "JVM caught";

        sb.append("\n").append("==================== ").append(banner + " | " + ts + " ====================\n");
        sb.append("where:   ").append(where).append("\n");

        // Process name: read from /proc/self/cmdline before API 28, falls back to the package name
        String process;
        try {
            // Application.getProcessName exists only from API 28.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                String cmdline = FilesKt.readText(new File("/proc/self/cmdline"), Charsets.UTF_8);
                // cmdline separates its arguments with NUL, so the process name ends at the first
                // one.
                int end = cmdline.indexOf('\0');
                if (end >= 0) cmdline = cmdline.substring(0, end);
                process = StringsKt.trim((CharSequence) cmdline).toString();
            } else {
                process = Application.getProcessName();
            }
            // The package name stands in when no process name was found or reading failed.
            if (process == null) process = ctx.getPackageName();
        } catch (Throwable ignored) {
            process = ctx.getPackageName();
        }
        sb.append("process: ").append(process).append("\n");
        sb.append("thread:  ").append(Thread.currentThread().getName()).append("\n");
        String activity = currentActivity;
        sb.append("activity: ").append(activity == null ? "none" : activity)
                .append(" (started=").append(startedCount).append(")\n");


        // Appends stack traces.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes the cause chain.
        t.printStackTrace(pw);
        pw.flush();
        sb.append(sw.toString());

        return sb.toString();
    }


    // Moves the file to <name>.1 once it is larger than 256 KiB.
    public static void rotateLogFile(File active) {
        try {
            if (!active.exists()) return;
            // 256 * 1024 = 262144 bytes; the check is strictly greater.
            long max = 256L * 1024L;
            if (active.length() > max) {
                File rotated = new File(active.getParentFile(), active.getName() + ".1");
                // Only one older file is kept; the previous .1 is deleted first so the rename has
                // a free target.
                if (rotated.exists()) rotated.delete();
                active.renameTo(rotated);
            }
        } catch(Throwable ignored) {
        }
    }
}
