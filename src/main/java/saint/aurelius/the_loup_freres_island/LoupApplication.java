package saint.aurelius.the_loup_freres_island;

import android.app.Application;

import app.channel.FatalCrashHandler;

public class LoupApplication extends Application {
    @Override
    public void onCreate() {
        // super.onCreate runs first, before any state is captured.
        super.onCreate();
        // Captures the app ctx so CrashGuard can write log files before any Activity appears
        CrashGuard.appContext = getApplicationContext();

        // Tracks active Activity so crash logs capture it.
        try{
            // If registration fails, reports show activity none with started=0.
            registerActivityLifecycleCallbacks(new ActivityTracker());
        }catch (Throwable ignored){}

        // The default handler before ours
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The previous handler was read before this call; reading it afterwards would return the
        // new one.
        Thread.setDefaultUncaughtExceptionHandler(new FatalCrashHandler(defaultHandler));
    }
}
