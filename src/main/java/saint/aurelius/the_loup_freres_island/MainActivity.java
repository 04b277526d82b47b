/*
 * Hosts the Flutter UI and carries intents, window state and lifecycle events across to Dart over
 * method channels. configureFlutterEngine opens ten channels and keeps four of them in fields.
 * handleIntent and handleTimerIntent send navigation and timer-expiry messages at once when the
 * matching ready flag is true and the channel exists; otherwise they park the value in pendingPage
 * or pendingLabel. A ringing timer makes the window show over the lock screen and turn the screen
 * on, recorded in showOverLockscreen so that clearTimerWindowFlags can undo it. Volume keys are
 * swallowed while an alarm rings, and onResume drains the shared OpenFileQueue into Dart.
 */
package saint.aurelius.the_loup_freres_island;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.channel.PlatformCallHandler;

import com.gdelataillade.alarm.services.AlarmRingingLiveData;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import observers.RingingObserver;

import saint.aurelius.the_loup_freres_island.clock.TimerSoundService;

public class MainActivity extends FlutterActivity {
    /**
     * Holds only the latest page requested before navigation could be sent, so a later request
     * overwrites an earlier one.
     */
    public String pendingPage;
    public String pendingLabel;
    public MethodChannel navigationChannel;
    public MethodChannel expiredChannel;
    public MethodChannel openFilesChannel;
    public MethodChannel trimChannel;
    /**
     * All three ready flags start false, so messages sent before Dart is ready are parked instead
     * of sent.
     */
    public boolean navigationReady = false;
    public boolean expiredReady = false;
    public boolean openFilesReady = false;
    public final String coreChannelName = "com.example.app/core";
    public final String alarmPermsChannelName = "com.example.app/alarm_perms";
    public final String kgIndexingChannelName = "com.example.app/kg_indexing";
    public final String clockTimerChannelName = "com.example.app/clock_timer";
    public final String clockStopwatchChannelName = "com.example.app/clock_stopwatch";
    public final String clockSchedulerChannelName = "com.example.app/clock_scheduler";
    public final String crashChannelName = "org.example/crash";
    public final String appSignatureChannelName = "com.example.app/app_signature";
    public final String appShortcutsChannelName = "com.example.app/app_shortcuts";
    public final String openFileChannelName = "com.example.app/open_file";
    /**
     * Registered with observeForever in onCreate and removed in onDestroy.
     */
    public final RingingObserver timerObserver = new RingingObserver(this, 1);
    public boolean launchedFromHistory = false;
    /**
     * True only while this class has put the window over the lock screen; clearTimerWindowFlags
     * does nothing while it is false.
     */
    public boolean showOverLockscreen = false;
    /**
     * Defaults to true and is overwritten from the saved preference in onCreate.
     */
    public boolean immersiveFullscreen = true;

    /**
     * Collects runs of at least six printable ASCII bytes (0x20 to 0x7E), one run per line, and
     * drops shorter runs; for example, the bytes of "hello!", then 0x00, then "ab" give
     * "hello!\n".
     */
    public static String extractPrintableStrings(MainActivity activity, byte[] data) {
        final int MIN_LENGTH = 6;
        StringBuilder sb = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (byte b : data) {
            // Masks the signed byte to 0..255, so the range checks compare unsigned values.
            int c = b & 0xFF;
            if (c >= 0x20 && c < 0x7F) {
                run.append((char) c);
            } else {
                if (run.length() >= MIN_LENGTH) {
                    sb.append(run).append('\n');
                }
                run.setLength(0);
            }
        }
        // A run only ends at a non-printable byte, so a run that reaches the end of the data is
        // added here.
        if (run.length() >= MIN_LENGTH) {
            sb.append(run).append('\n');
        }
        return sb.toString();
    }

    // While an alarm is ringing, the volume keys are consumed here.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Boolean.TRUE.equals treats a null LiveData value as not ringing.
        boolean isAlarmRinging = Boolean.TRUE.equals(AlarmRingingLiveData.Companion.getInstance().getValue());
        if (isAlarmRinging) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_UP ||
                    code == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    code == KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Returning true consumes the key, so neither the system volume control nor
                // Flutter sees it.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Lets a swipe show the bars transiently, then hides or shows the system bars as
    // immersiveFullscreen says.
    public void applySystemUiMode() {
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (immersiveFullscreen) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * Removes the lock-screen flags added for a ringing timer. On API 27 and later it also turns
     * off show-when-locked and turn-screen-on, but only if no alarm is ringing, so that a ringing
     * alarm keeps the screen.
     */
    public void clearTimerWindowFlags() {
        if (!showOverLockscreen) return;
        showOverLockscreen = false;
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            boolean alarmFiring = Boolean.TRUE.equals(
                    AlarmRingingLiveData.Companion.getInstance().getValue()
            );
            if (!alarmFiring) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent launchIntent = getIntent();
        // A non-null saved state means the activity is being recreated, and that counts as a
        // history launch so the intent is not handled twice.
        launchedFromHistory = (savedInstanceState != null) || (launchIntent != null && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        // Wake the screen before super.onCreate() when launched by a ringing timer.
        if ("org.example.clock.TIMER_EXPIRED".equals(launchIntent != null ? launchIntent.getAction() : null) &&
                Boolean.TRUE.equals(
                        TimerSoundService.ringingState.getValue()
                )
        ) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
            // From API 27 the activity methods take over from the window flags, so both are set to
            // cover every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            showOverLockscreen = true;
        }

        super.onCreate(savedInstanceState);
        // observeForever has no lifecycle owner, so the removal in onDestroy is needed to stop the
        // LiveData from holding this activity.
        TimerSoundService.ringingState.observeForever(timerObserver);

        // Read immersive preference from Flutter SharedPreferences synchronously
        // (Flutter prefixes its keys with `flutter.`).
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Falls back to true when the key has never been written.
            immersiveFullscreen = prefs.getBoolean("flutter.immersive_fullscreen", true);
        } catch (ClassCastException e) {
            // A stored value of another type counts as unset.
            immersiveFullscreen = true;
        }

        // The display cutout mode needs API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Lets the content extend into the cutout area along the short edges of the screen.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }

        applySystemUiMode();

        // A launch from history replays an intent that was already handled.
        if (!launchedFromHistory && launchIntent != null) handleIntent(launchIntent);
    }

    // One channel per name, its handler's kind being its place in this list, and ShortcutPlugin.
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The order is significant: each index is the kind passed to PlatformCallHandler, and the
        // fixed indexes below pick out fields, for example index 5 for clock_timer. Inserting a
        // name shifts both.
        String[] names = {coreChannelName, crashChannelName, appSignatureChannelName, alarmPermsChannelName,
                kgIndexingChannelName, clockTimerChannelName, clockStopwatchChannelName,
                clockSchedulerChannelName, appShortcutsChannelName, openFileChannelName};
        MethodChannel[] channels = new MethodChannel[names.length];
        for (int kind = 0; kind < names.length; kind++) {
            channels[kind] = new MethodChannel(flutterEngine.getDartExecutor(), names[kind]);
            channels[kind].setMethodCallHandler(new PlatformCallHandler(this, kind));
        }
        // Index 1 is crashChannelName, so trim-memory notices travel on the crash channel.
        trimChannel = channels[1];
        expiredChannel = channels[5];
        navigationChannel = channels[8];
        openFilesChannel = channels[9];
        flutterEngine.getPlugins().add(new ShortcutPlugin());
    }

    @Override
    public void onDestroy() {
        // Detached before super.onDestroy so that no ringing-state change reaches a destroyed
        // activity.
        TimerSoundService.ringingState.removeObserver(timerObserver);
        super.onDestroy();
    }

    public void handleTimerIntent(Intent intent) {
        // A null intent, or any other action, ends the method here.
        if (!"org.example.clock.TIMER_EXPIRED".equals(intent != null ? intent.getAction() : null)) {
            return;
        }
        if (!Boolean.TRUE.equals(TimerSoundService.ringingState.getValue())) return;

        String label = intent.getStringExtra("label");
        // A missing label is sent as an empty string rather than null.
        if (label == null) label = "";

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        showOverLockscreen = true;

        MethodChannel ch = expiredChannel;
        if (expiredReady && ch != null) {
            ch.invokeMethod("onExpired", MapsKt.mapOf(new Pair<>("label", label)), null);
        } else {
            // Only the latest label is kept when several expiries arrive before the channel is
            // ready.
            pendingLabel = label;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    // Hands a timer expiry and the openPage and openAlarmList extras on to Dart, or keeps them
    // pending until Dart asks.
    public void handleIntent(Intent intent) {
        handleTimerIntent(intent);

        String page = intent.getStringExtra("openPage");
        if (page != null) {
            // Removing the extra keeps the same page from being handled again if this intent
            // object is processed a second time.
            intent.removeExtra("openPage");

            MethodChannel ch = navigationChannel;
            if (navigationReady && ch != null) {
                ch.invokeMethod("navigate", MapsKt.mapOf(new Pair<>("page", page)), null);
            } else {
                pendingPage = page;
            }
        }

        // Maps to the "clock" page. If both extras are present, two navigate calls are made, or
        // pendingPage ends as "clock" because this block runs second.
        if (intent.getBooleanExtra("openAlarmList", false)) {
            intent.removeExtra("openAlarmList");

            MethodChannel ch = navigationChannel;
            if (navigationReady && ch != null) {
                ch.invokeMethod("navigate", MapsKt.mapOf(new Pair<>("page", "clock")), null);
            } else {
                pendingPage = "clock";
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While openFilesReady is false the queue is left untouched, so its paths wait for a later
        // resume.
        if (openFilesReady) {
            MethodChannel ch = openFilesChannel;
            if (ch != null) {
                List<String> copy;
                // The copy and the clear happen inside one block held on OpenFileQueue.INSTANCE,
                // and the Dart call happens outside it, so the lock is not held while the channel
                // is invoked.
                synchronized (OpenFileQueue.INSTANCE) {
                    copy = CollectionsKt.toList(
                            OpenFileQueue.pendingPaths
                    );
                    OpenFileQueue.pendingPaths.clear();
                }
                if (!copy.isEmpty()) {
                    ch.invokeMethod("openFiles", copy, null);
                }
            }
        }
    }

    /**
     * Forwards the trim level to Dart before the framework handles it, and catches exceptions so
     * that a failed send cannot stop super.onTrimMemory from running.
     */
    public void onTrimMemory(int level) {
        try {
            MethodChannel ch = trimChannel;
            if (ch != null) {
                ch.invokeMethod("onTrimMemory", level, null);
            }
        } catch (Exception ignored) {
        }
        super.onTrimMemory(level);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the bar mode again each time focus returns, because swipes or other windows can
        // leave the bars shown.
        if (hasFocus) applySystemUiMode();
    }
}
