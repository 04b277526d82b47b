/*
 * Rings alarm 7 before every test, through the alarm plugin's API and a sent AlarmManager
 * operation. Each test then works the takeover screen or the overlay as a user would and checks
 * the views along with the shared state: the ringing LiveData, the saved alarms and the Flutter
 * prefs. Robolectric shadows let it lock the keyguard, grant the overlay permission and list added
 * windows and stopped services.
 */
package saint.aurelius.the_loup_freres_island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static saint.aurelius.the_loup_freres_island.Host.app;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gdelataillade.alarm.alarm.AlarmService;
import com.gdelataillade.alarm.api.AlarmApiImpl;
import com.gdelataillade.alarm.services.AlarmRingingLiveData;
import com.gdelataillade.alarm.services.AlarmSettings;
import com.gdelataillade.alarm.services.AlarmStorage;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import saint.aurelius.the_loup_freres_island.alarm.AlarmOverlayController;
import saint.aurelius.the_loup_freres_island.alarm.AlarmTakeoverActivity;
import saint.aurelius.the_loup_freres_island.clock.TimerSoundService;

/** Alarm screen (16), overlay (17) and snooze (18), with alarm 7 ringing. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Host host = new Host();

    @Before
    public void ring() throws Exception {
        // Keys follow the Flutter shared_preferences layout, the FlutterSharedPreferences file
        // with a flutter. prefix, each ending in alarm id 7; commit writes them before the alarm
        // rings.
        app().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.character_alarm_display.alarm_name_7", "Morning")
                .putString("flutter.character_alarm_display.character_name_7", "Loup")
                .putString("flutter.character_alarm_display.text_7", "**Up**, _sleepy_ `head`")
                .putLong("flutter.character_alarm_display.snooze_minutes_7", 10)
                .commit();
        // Set one second ahead so AlarmManager holds a pending alarm; the test sends its operation
        // instead of waiting.
        new AlarmApiImpl(app()).setAlarm(new AlarmSettings(7, new Date(System.currentTimeMillis() + 1000)));
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        host.settle();
        // Every test starts from this ringing state.
        assertEquals(true, AlarmRingingLiveData.Companion.getInstance().getValue());
    }

    @After
    public void stop() {
        // The ringing flag and the overlay are process-wide: leave neither to the next test.
        AlarmRingingLiveData.Companion.getInstance().setValue(false);
        AlarmOverlayController.hide();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlarmTakeoverActivity takeover() {
        // Alarms ring at the lock screen (Robolectric's keyguard fails a dismiss request without a lock).
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Intent intent = new Intent(app(), AlarmTakeoverActivity.class).putExtra("alarmId", 7);
        return Robolectric.buildActivity(AlarmTakeoverActivity.class, intent).setup().get();
    }

    private static List<View> overlays(WindowManager wm) {
        // Robolectric's window-manager shadow lists the views added to it, which are the overlays
        // on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsTheAlarmIgnoresBackAndVolumeAndDismissStopsIt() {
        AlarmTakeoverActivity screen = takeover();
        View root = screen.getWindow().getDecorView();
        assertEquals("Morning", text(root, R.id.alarm_name));
        assertEquals("Loup", text(root, R.id.character_name));
        // The markdown markers in the stored text (**, _ and `) are stripped for display.
        assertEquals("Up, sleepy head", text(root, R.id.character_text));
        // snooze_minutes_7 = 10 gives this button text.
        assertEquals("Snooze 10m", text(root, R.id.snooze_button));
        // Only the HH:MM shape is checked, since the time varies.
        assertTrue(text(root, R.id.clock).matches("\\d\\d:\\d\\d"));

        // Back is swallowed, so the screen stays up while the alarm rings.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        // true means the volume key was consumed and not passed on.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        root.findViewById(R.id.dismiss_button).performClick();
        host.settle();
        assertEquals(false, AlarmRingingLiveData.Companion.getInstance().getValue());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeReschedulesTheStoredAlarmByItsMinutesAndStopsTheRinging() {
        AlarmTakeoverActivity screen = takeover();
        // Taken before the click to give the snooze target a known lower bound: at least 10
        // minutes after it and less than 11.
        long before = System.currentTimeMillis();
        screen.getWindow().getDecorView().findViewById(R.id.snooze_button).performClick();
        // Idled first so the snooze broadcast queued on the main looper is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        assertTrue(screen.isFinishing());
        assertEquals(false, AlarmRingingLiveData.Companion.getInstance().getValue());

        List<AlarmSettings> saved = new AlarmStorage(app()).getSavedAlarms();
        long snoozedTo = saved.get(0).getDateTime().getTime();
        assertTrue(snoozedTo >= before + 10 * 60_000 && snoozedTo < before + 11 * 60_000);
        // The snoozed time is also written under two Flutter prefs keys for alarm 7, and both
        // equal the saved alarm's time.
        assertEquals(snoozedTo, app().getSharedPreferences("FlutterSharedPreferences", 0)
                .getLong("flutter.character_alarm_snoozed_until.7", 0));
        assertEquals(snoozedTo, app().getSharedPreferences("FlutterSharedPreferences", 0)
                .getLong("flutter.character_alarm_pending_snooze_regen.7", 0));
    }

    @Test
    public void screenClosesWhenTheRingingStopsElsewhere() {
        AlarmTakeoverActivity screen = takeover();
        // Stopped through the service, not a button, so the finish has to come from the screen
        // reacting to the stop.
        AlarmService.Companion.getInstance().handleStopAlarmCommand(7);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void overlayShowsForAnAlarmAndForATimerAndHidesOnDismiss() {
        // Grants the draw-over-other-apps permission in Robolectric's settings shadow.
        ShadowSettings.setCanDrawOverlays(true);
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);

        // Shown for alarm 7, so the overlay carries the Morning name written in ring().
        AlarmOverlayController.show(app(), 7);
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = overlays(wm).get(0);
        assertEquals("Morning", text(overlay, R.id.alarm_name));
        overlay.findViewById(R.id.dismiss_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.settle();
        assertEquals(false, AlarmRingingLiveData.Companion.getInstance().getValue());
        assertTrue(overlays(wm).isEmpty());

        // The timer overlay takes a label, not an alarm id.
        AlarmOverlayController.showForTimer(app(), "tea");
        shadowOf(Looper.getMainLooper()).idle();
        overlay = overlays(wm).get(0);
        assertEquals("Timer: tea", text(overlay, R.id.alarm_name));
        assertEquals(View.GONE, overlay.findViewById(R.id.snooze_button).getVisibility());
        overlay.findViewById(R.id.dismiss_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing a timer overlay stops TimerSoundService instead of an alarm.
        assertEquals(TimerSoundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(overlays(wm).isEmpty());
    }

    @Test
    public void overlayThatTheWindowManagerRejectsLeavesNoClockRunning() {
        ShadowSettings.setCanDrawOverlays(true);
        // Returns itself as the application context, so calls through getApplicationContext still
        // reach the rejecting window manager.
        Context rejecting = new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Object getSystemService(String name) {
                if (!Context.WINDOW_SERVICE.equals(name)) return super.getSystemService(name);
                // A proxy WindowManager whose every method, addView included, throws
                // BadTokenException.
                return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    throw new WindowManager.BadTokenException("rejected");
                });
            }
        };
        AlarmOverlayController.show(rejecting, 7);
        shadowOf(Looper.getMainLooper()).idle();
        // Duration.ZERO here means nothing is left queued on the main looper, so no clock update
        // stayed scheduled after the failed add.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
