/*
 * Reports a thread's uncaught throwable through CrashGuard before any earlier handler runs, so the
 * log is written even if that handler ends the process.
 */
package app.channel;

import saint.aurelius.the_loup_freres_island.CrashGuard;

/**
 * The uncaught-exception handler: writes the fatal report, then hands the thread and throwable to
 * the handler that was installed before, when there was one.
 */
public final class FatalCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public FatalCrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Mask 0: fatal, so the report gets its own crash_jvm_*.log.
        CrashGuard.writeLog(CrashGuard.INSTANCE, "thread " + thread.getName(), t, 0);
        // A null previous means no handler was installed before, and the chain stops here.
        if (previous != null) previous.uncaughtException(thread, t);
    }
}
