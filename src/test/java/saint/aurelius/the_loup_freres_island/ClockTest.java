/*
 * Drives the clock features through MainActivity's channels the way Dart would, then checks what
 * they did to Android's shadowed alarm, notification, power and activity services. The features
 * covered are the countdown timer, its ringing and takeover screen, the Stop action, the
 * stopwatch, pre-alerts and alarm-clock chips, rescheduling after boot, and the indexing
 * foreground service. Each test gets a fresh MainActivity from start(). Every channel request goes
 * through call(), which settles the services the request started or stopped, so the asserts see
 * their effects. Timed steps move the main looper's clock forward, while the stopwatch test sleeps
 * on real time.
 */
package saint.aurelius.the_loup_freres_island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static saint.aurelius.the_loup_freres_island.Host.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import saint.aurelius.the_loup_freres_island.clock.StopTimerSoundReceiver;
import saint.aurelius.the_loup_freres_island.clock.TimerSoundService;
import saint.aurelius.the_loup_freres_island.clock.TimerTakeoverActivity;
import saint.aurelius.the_loup_freres_island.indexing.KgIndexingService;

/** Timer (11, 12), stopwatch (13), clock schedule (14), boot (15) and indexing (10). */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * One Host per test instance, so the service controllers it builds in settle() never carry
     * over between tests.
     */
    private final Host host = new Host();
    private MainActivity a;

    @Before
    public void start() {
        // Registers the default alarm ringtone with ShadowMediaPlayer, with a 1000 ms duration and
        // no preparation delay; without this the shadow player rejects that data source when the
        // timer sound starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // ringingState is static and outlives a single test, so it is reset before the activity
        // starts; a ring left from another test would otherwise break the not-ringing asserts.
        TimerSoundService.ringingState.setValue(false);
        // setup() runs the activity through create, start and resume, so its channels are
        // registered before the first call.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends one request as Dart would, runs the services it set off through host.settle(), and
     * casts the reply to a map; a null reply passes the cast, so callers that expect nothing can
     * ignore the result.
     */
    private Map<?, ?> call(String channel, String method, Object arguments) {
        Object reply = Host.call(a, channel, method, arguments);
        host.settle();
        return (Map<?, ?>) reply;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The timer is paused with close to 60 s left, and two idle minutes must not ring it. After
     * resume, 61 s of idle time is one second past what remained, so it must ring, stop running
     * and start an activity carrying the label. A second start without a label, cancelled at once,
     * must leave it not running.
     */
    @Test
    public void timerCountsDownPausesResumesAndRingsWithItsLabel() {
        String ch = a.clockTimerChannelName;
        call(ch, "start", Map.of("durationMs", 60_000, "label", "tea"));
        Map<?, ?> state = call(ch, "readState", null);
        assertEquals(true, state.get("running"));
        assertEquals("tea", state.get("label"));
        call(ch, "pause", null);
        state = call(ch, "readState", null);
        assertEquals(true, state.get("paused"));
        // The bound allows up to 5 s of remaining time to be used up between start and pause.
        long remaining = (Long) state.get("remainingMs");
        assertTrue(remaining > 55_000 && remaining <= 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        host.settle();
        assertEquals(false, TimerSoundService.ringingState.getValue());

        call(ch, "resume", null);
        assertEquals(true, call(ch, "readState", null).get("running"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        host.settle();
        assertEquals(true, TimerSoundService.ringingState.getValue());
        assertEquals(false, call(ch, "readState", null).get("running"));
        assertEquals("tea", shadowOf(app()).getNextStartedActivity().getStringExtra("label"));

        call(ch, "start", Map.of("durationMs", 60_000));
        call(ch, "cancel", null);
        assertEquals(false, call(ch, "readState", null).get("running"));
    }

    /**
     * Starting TimerSoundService directly with a label posts notification 7503 titled "Timer:
     * eggs" and starts TimerTakeoverActivity. That activity finishes at once after starting
     * MainActivity cold. The new activity is marked to show over the lock screen and holds the
     * expiry as a label map until Dart asks for it.
     */
    @Test
    public void ringingTimerReachesDartAndItsStopClearsTheLockScreenFlags() {
        app().startService(new Intent(app(), TimerSoundService.class).putExtra("label", "eggs"));
        host.settle();
        assertEquals("Timer: eggs", shadowOf(notifications()).getNotification(7503).extras.getString(Notification.EXTRA_TITLE));
        Intent takeover = shadowOf(app()).getNextStartedActivity();
        assertEquals(TimerTakeoverActivity.class.getName(), takeover.getComponent().getClassName());

        TimerTakeoverActivity handover = Robolectric.buildActivity(TimerTakeoverActivity.class, takeover).create().get();
        assertTrue(handover.isFinishing());
        ActivityController<MainActivity> cold =
                Robolectric.buildActivity(MainActivity.class, shadowOf(handover).getNextStartedActivity()).setup();
        MainActivity b = cold.get();
        assertTrue(b.showOverLockscreen);
        assertEquals(Map.of("label", "eggs"), Host.call(b, b.clockTimerChannelName, "consumePendingTimerExpiry", null));

        // The notification's Stop action.
        new StopTimerSoundReceiver().onReceive(app(), new Intent());
        // Settling lets the sound service stop; only then must ringing be false, the lock-screen
        // mark and the window's FLAG_SHOW_WHEN_LOCKED bit cleared, and the notification gone.
        host.settle();
        assertEquals(false, TimerSoundService.ringingState.getValue());
        assertFalse(b.showOverLockscreen);
        assertEquals(0, b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        assertNull(shadowOf(notifications()).getNotification(7503));
    }

    /**
     * Runs on real time: after a 20 ms sleep the first lap must be at least 20 ms. While paused,
     * elapsed time must not move across another 20 ms sleep.
     */
    @Test
    public void stopwatchCountsLapsPausesAndResets() throws Exception {
        String ch = a.clockStopwatchChannelName;
        call(ch, "start", null);
        Thread.sleep(20);
        call(ch, "lap", null);
        Map<?, ?> state = call(ch, "readState", null);
        assertEquals(true, state.get("running"));
        long lap = (Long) ((List<?>) state.get("laps")).get(0);
        assertTrue(lap >= 20);
        call(ch, "pause", null);
        long paused = (Long) call(ch, "readState", null).get("elapsedMs");
        Thread.sleep(20);
        assertEquals(paused, call(ch, "readState", null).get("elapsedMs"));
        call(ch, "resume", null);
        assertEquals(true, call(ch, "readState", null).get("running"));
        call(ch, "reset", null);
        // Reset must give exactly this map: elapsed as a Long 0 and an empty lap list. Map
        // equality also checks the value types.
        assertEquals(Map.of("running", false, "elapsedMs", 0L, "laps", List.of()), call(ch, "readState", null));
    }

    @Test
    public void preAlertFiresAheadOfTheAlarmAndCancelRemovesIt() throws Exception {
        // The alarm is three hours ahead, so the pre-alert is expected two hours earlier, one hour
        // from now.
        long alarmAt = System.currentTimeMillis() + 3 * 3600_000L;
        call(a.clockSchedulerChannelName, "scheduleUpcoming", Map.of("id", 3, "triggerAtMillis", alarmAt, "label", "Wake"));
        ShadowAlarmManager.ScheduledAlarm preAlert = alarms().peekNextScheduledAlarm();
        assertEquals(alarmAt - 2 * 3600_000L, preAlert.getTriggerAtMs());
        // Fires the pre-alert's PendingIntent by hand, since the looper clock is not moved; idling
        // then lets the receiver post notification 7603 titled with the label.
        preAlert.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications()).getNotification(7603);
        assertEquals("Upcoming: Wake", posted.extras.getString(Notification.EXTRA_TITLE));

        // Cancelling id 3 must remove both the scheduled alarm and the notification already
        // posted.
        call(a.clockSchedulerChannelName, "cancelUpcoming", Map.of("id", 3));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(7603));

        // A pre-alert whose moment has passed is posted at once.
        call(a.clockSchedulerChannelName, "scheduleUpcoming", Map.of("id", 4, "triggerAtMillis", alarmAt - 2 * 3600_000L));
        // Here triggerAtMillis is now + 1 h, so the pre-alert moment is now − 1 h, already past;
        // one idle is enough for notification 7604 to appear, with no label given.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications()).getNotification(7604));
    }

    @Test
    public void alarmClockChipIsSetAndCancelled() {
        // An alarm-clock chip one hour ahead must show as the next alarm clock. Cancelling it must
        // clear that and leave no entries in the clock_scheduler preferences.
        long alarmAt = System.currentTimeMillis() + 3600_000L;
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        call(a.clockSchedulerChannelName, "scheduleAlarmClockChip", Map.of("id", 5, "triggerAtMillis", alarmAt));
        assertEquals(alarmAt, am.getNextAlarmClock().getTriggerTime());
        call(a.clockSchedulerChannelName, "cancelAlarmClockChip", Map.of("id", 5));
        assertNull(am.getNextAlarmClock());
        assertTrue(app().getSharedPreferences("clock_scheduler", 0).getAll().isEmpty());
    }

    @Test
    public void bootSetsStoredSchedulesAgainAndRestartsTheTimer() {
        // A pre-alert and a chip are stored for id 6 and a 60 s timer is started. All scheduled
        // alarms are then wiped with ShadowAlarmManager.reset() to stand for a reboot.
        long alarmAt = System.currentTimeMillis() + 3 * 3600_000L;
        call(a.clockSchedulerChannelName, "scheduleUpcoming", Map.of("id", 6, "triggerAtMillis", alarmAt));
        call(a.clockSchedulerChannelName, "scheduleAlarmClockChip", Map.of("id", 6, "triggerAtMillis", alarmAt));
        call(a.clockTimerChannelName, "start", Map.of("durationMs", 60_000));
        ShadowAlarmManager.reset();
        host.settle();

        // After the boot broadcast both schedules are set again from what was stored: the chip at
        // the same time and two alarms in all. The timer service is started again by class name.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(alarmAt, am.getNextAlarmClock().getTriggerTime());
        assertEquals(2, alarms().getScheduledAlarms().size());
        Intent restarted = shadowOf(app()).getNextStartedService();
        assertEquals("saint.aurelius.the_loup_freres_island.clock.TimerService", restarted.getComponent().getClassName());
    }

    /**
     * Starting indexing puts the service in the foreground with the given title and takes a wake
     * lock. Updates re-post the service's NOTIFICATION_ID with the stage as text and current/total
     * as progress, here 2 of 5. Stopping releases the lock and destroys the service, so Host no
     * longer holds it.
     */
    @Test
    public void indexingShowsProgressAndHoldsAWakeLockUntilStopped() {
        String ch = a.kgIndexingChannelName;
        call(ch, "startIndexingService", Map.of("title", "Indexing"));
        KgIndexingService service = host.service(KgIndexingService.class);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Indexing", shown.extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        call(ch, "updateIndexingNotification", Map.of("stage", "Reading", "current", 2, "total", 5));
        Notification progress = shadowOf(notifications()).getNotification(KgIndexingService.NOTIFICATION_ID);
        assertEquals("Reading", progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        call(ch, "stopIndexingService", null);
        assertFalse(lock.isHeld());
        assertNull(host.service(KgIndexingService.class));
    }
}
