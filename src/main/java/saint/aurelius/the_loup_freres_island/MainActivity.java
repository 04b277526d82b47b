package saint.aurelius.the_loup_freres_island;

import B3.e_2;
import B3.m_2;

import F1.b_2;

import M3.p_2;

import N3.a_2;

import N4.h_2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.gdelataillade.alarm.services.AlarmRingingLiveData;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import l0.s0_2;
import l0.t0;
import l0.v0_2;

import saint.aurelius.the_loup_freres_island.clock.TimerSoundService;

/**
 * Hosts the channel names, timer lock-screen flags and system bar mode. Events that come before
 * their channel is ready wait in the pending fields.
 */
public class MainActivity extends e_2 {
    public String pendingPage;
    public String pendingLabel;
    public p_2 navigationChannel;
    public p_2 expiredChannel;
    public p_2 openFilesChannel;
    public p_2 trimChannel;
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
    public final b_2 timerObserver = new b_2(this, 1);
    public boolean launchedFromHistory = false;
    public boolean showOverLockscreen = false;
    public boolean immersiveFullscreen = true;

    /**
     * Returns each run of printable ASCII (0x20 to 0x7E) that is at least 6 bytes long, one per
     * line. Shorter runs are dropped, e.g. "abc", NUL, "abcdefg" gives "abcdefg\n". Empty data
     * gives "".
     */
    public static String extractPrintableStrings(MainActivity activity, byte[] data) {
        final int MIN_LENGTH = 6;
        StringBuilder sb = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (byte b : data) {
            // Masking makes bytes 0x80 and above positive, so they count as non-printable.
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
        // The last run has no terminating byte, so it is flushed here.
        if (run.length() >= MIN_LENGTH) {
            sb.append(run).append('\n');
        }
        return sb.toString();
    }

    // While an alarm is ringing, the volume keys are consumed here.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Boolean.TRUE.equals counts a null, unset value as not ringing.
        boolean isAlarmRinging = Boolean.TRUE.equals(AlarmRingingLiveData.Companion.getInstance().getValue());
        if (isAlarmRinging) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_VOLUME_UP ||
                    code == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    code == KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Returning true consumes the key so the default volume handling never sees it.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // Picks the insets controller for this API level, then hides or shows
    // the system bars (types 519). Below API 30 each type has its own flags.
    public void applySystemUiMode() {
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        h_2 keyboard = new h_2(decorView);
        int sdk = Build.VERSION.SDK_INT;
        s0_2 controller;
        if (sdk >= 35) {
            controller = new v0_2(window, keyboard, 1);
        } else if (sdk >= 30) {
            controller = new s0_2(window, keyboard, 1);
        } else if (sdk >= 26) {
            controller = new t0(window, keyboard, 0);
        } else {
            controller = new s0_2(window, keyboard, 0);
        }
        controller.d();
        if (immersiveFullscreen) {
            // The else branch casts c to WindowInsetsController, which exists only from API 30.
            if (controller.a == 0) {
                for (int type = 1; type <= 512; type <<= 1) {
                    if ((519 & type) == 0) continue;
                    if (type == 1) {
                        controller.e(4);
                    } else if (type == 2) {
                        controller.e(2);
                    } else if (type == 8) {
                        ((a_2) ((h_2) controller.c).M).d0();
                    }
                }
            } else {
                ((WindowInsetsController) controller.c).hide(519);
            }
        } else {
            if (controller.a == 0) {
                for (int type = 1; type <= 512; type <<= 1) {
                    if ((519 & type) == 0) continue;
                    if (type == 1) {
                        controller.f(4);
                        // Showing type 1 also drops FLAG_FULLSCREEN.
                        controller.b.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else if (type == 2) {
                        controller.f(2);
                    } else if (type == 8) {
                        ((a_2) ((h_2) controller.c).M).f0();
                    }
                }
            } else {
                ((WindowInsetsController) controller.c).show(519);
            }
        }
    }

    public void clearTimerWindowFlags() {
        // Runs only after the lock-screen flags were set, so a second call does nothing.
        if (!showOverLockscreen) return;
        showOverLockscreen = false;
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        if (Build.VERSION.SDK_INT >= 27) {
            boolean alarmFiring = Boolean.TRUE.equals(
                    AlarmRingingLiveData.Companion.getInstance().getValue()
            );
            // While an alarm rings these calls are skipped; the window flags above are cleared
            // either way.
            if (!alarmFiring) {
                F1.a_2.l(this);
                F1.a_2.n(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent launchIntent = getIntent();
        // True when recreated from saved state or launched from the recent-apps list.
        launchedFromHistory = (savedInstanceState != null) || (launchIntent != null && (launchIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

        // Wake the screen before super.onCreate() when launched by a ringing timer.
        Intent timerIntent = getIntent();
        if (Intrinsics.areEqual(timerIntent != null ? timerIntent.getAction() : null, "org.example.clock.TIMER_EXPIRED") &&
                Boolean.TRUE.equals(
                        TimerSoundService.ringingState.getValue()
                )
        ) {
            Window dw = getWindow();
            dw.addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
            if (Build.VERSION.SDK_INT >= 27) {
                F1.a_2.d(this);
                F1.a_2.h(this);
            }
            // Recorded so clearTimerWindowFlags knows there are flags to undo.
            showOverLockscreen = true;
        }

        super.onCreate(savedInstanceState);
        // observeForever is not tied to the lifecycle; onDestroy removes it so the observer does
        // not keep this activity referenced.
        TimerSoundService.ringingState.observeForever(timerObserver);

        // Read immersive preference from Flutter SharedPreferences synchronously
        // (Flutter prefixes its keys with `flutter.`).
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(
                    "FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Defaults to immersive when the key was never stored.
            immersiveFullscreen = prefs.getBoolean("flutter.immersive_fullscreen", true);
        } catch (ClassCastException e) {
            // A stored value of another type counts as unset.
            immersiveFullscreen = true;
        }

        // The display cutout mode needs API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            m_2.y(attributes);
            // The changed attributes take effect only once set back on the window.
            getWindow().setAttributes(attributes);
        }

        // Runs after the preference read because it depends on immersiveFullscreen.
        applySystemUiMode();
    }

    @Override
    public void onDestroy() {
        TimerSoundService.ringingState.removeObserver(timerObserver);
        super.onDestroy();
    }

    public void handleTimerIntent(Intent intent) {
        // A null intent gives a null action, so it returns here too.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "org.example.clock.TIMER_EXPIRED")) {
            return;
        }
        // A timer intent that arrives after the sound stopped does nothing.
        if (!Intrinsics.areEqual(TimerSoundService.ringingState.getValue(), Boolean.TRUE)) return;

        String label = intent.getStringExtra("label");
        // A missing label is sent as an empty string.
        if (label == null) label = "";

        Window w = getWindow();
        w.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        if (Build.VERSION.SDK_INT >= 27) {
            F1.a_2.d(this);
            F1.a_2.h(this);
        }
        showOverLockscreen = true;

        p_2 ch = expiredChannel;
        // Until the channel is ready, only the latest label is kept.
        if (expiredReady && ch != null) {
            ch.a("onExpired", MapsKt.mapOf(new Pair<>("label", label)), null);
        } else {
            pendingLabel = label;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent instead of the launch one.
        setIntent(intent);
        handleTimerIntent(intent);

        String page = intent.getStringExtra("openPage");
        if (page != null) {
            // Removing the extra keeps a later look at the same intent from navigating twice.
            intent.removeExtra("openPage");

            p_2 ch = navigationChannel;
            if (navigationReady && ch != null) {
                ch.a("navigate", MapsKt.mapOf(new Pair<>("page", page)), null);
            } else {
                pendingPage = page;
            }
        }

        // If openPage was also present, this sends a second navigate or overwrites pendingPage
        // with "clock".
        if (intent.getBooleanExtra("openAlarmList", false)) {
            intent.removeExtra("openAlarmList");

            p_2 ch = navigationChannel;
            if (navigationReady && ch != null) {
                ch.a("navigate", MapsKt.mapOf(new Pair<>("page", "clock")), null);
            } else {
                pendingPage = "clock";
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While not ready, paths stay queued for a later resume.
        if (openFilesReady) {
            p_2 ch = openFilesChannel;
            if (ch != null) {
                List<String> copy;
                // Reading and clearing happen under one lock on OpenFileQueue.INSTANCE. The
                // channel call runs after it is released.
                synchronized (OpenFileQueue.INSTANCE) {
                    copy = Z3.i_2.s(
                            OpenFileQueue.pendingPaths
                    );
                    OpenFileQueue.pendingPaths.clear();
                }
                if (!copy.isEmpty()) {
                    ch.a("openFiles", copy, null);
                }
            }
        }
    }

    public void onTrimMemory(int level) {
        // A failing channel call must not keep super.onTrimMemory from running.
        try {
            p_2 ch = trimChannel;
            if (ch != null) {
                ch.a("onTrimMemory", level, null);
            }
        } catch (Exception ignored) {
        }
        super.onTrimMemory(level);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus returns, so bars shown while unfocused follow the mode again.
        if (hasFocus) applySystemUiMode();
    }
}
