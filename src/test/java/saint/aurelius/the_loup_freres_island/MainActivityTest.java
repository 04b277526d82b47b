/*
 * Checks MainActivity's own channels: their registration at start, the immersive setting, and
 * pages carried by launch intents. It also covers exit records with traces and tombstones,
 * printable-string extraction, signing hashes and the permission settings screens. Each test first
 * sets the shadow state that the activity reads at start, then launches a fresh activity with
 * launch(). Requests go through Host.call, and what the app sends back to Dart is read with
 * Host.lastSent.
 */
package saint.aurelius.the_loup_freres_island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static saint.aurelius.the_loup_freres_island.Host.app;
import static saint.aurelius.the_loup_freres_island.Host.call;
import static saint.aurelius.the_loup_freres_island.Host.lastSent;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds the activity through resume; a null intent is allowed for a plain start.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The stored flutter.immersive_fullscreen false must be read at start. One request on each
     * channel proves the channel answers, and the shortcuts plugin must reject removeShortcut
     * without an id. Trim level 15 must reach Dart as is on the crash channel.
     */
    @Test
    public void startReadsThePreferenceAndRegistersEveryChannelAndTheShortcutPlugin() {
        app().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("flutter.immersive_fullscreen", false).commit();
        MainActivity a = launch(null);
        assertFalse(a.immersiveFullscreen);
        assertEquals("Android", call(a, a.coreChannelName, "getPlatform", null));
        assertEquals(Collections.emptyList(), call(a, a.openFileChannelName, "consumePendingOpenFiles", null));
        assertNull(call(a, a.appShortcutsChannelName, "consumePendingShortcut", null));
        assertNotNull(call(a, a.clockTimerChannelName, "readState", null));
        assertNotNull(call(a, a.clockStopwatchChannelName, "readState", null));
        assertEquals(false, call(a, a.alarmPermsChannelName, "canScheduleExactAlarms", null));
        assertNotNull(call(a, a.appSignatureChannelName, "getSigningInfo", null));
        assertNotNull(call(a, a.crashChannelName, "getMemorySnapshot", null));
        assertNull(call(a, a.kgIndexingChannelName, "stopIndexingService", null));
        assertNull(call(a, a.clockSchedulerChannelName, "cancelAlarmClockChip", Map.of("id", 1)));
        try {
            call(a, "app.channel.shortcuts", "removeShortcut", Collections.emptyMap());
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("INVALID_ARGS"));
        }
        // Unknown methods of a kind are not implemented.
        try {
            // An unknown method name on a known channel is answered as not implemented.
            call(a, a.coreChannelName, "getDeviceSpecs", null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        a.onTrimMemory(15);
        assertEquals(15, lastSent(a, a.crashChannelName).arguments);
    }

    @Test
    public void setImmersiveReappliesTheModeAndDefaultsToTrue() {
        MainActivity a = launch(null);
        // setImmersive answers null and applies false; any argument that is not a Boolean falls
        // back to true.
        assertNull(call(a, a.coreChannelName, "setImmersive", false));
        assertFalse(a.immersiveFullscreen);
        call(a, a.coreChannelName, "setImmersive", "not a boolean");
        assertTrue(a.immersiveFullscreen);
    }

    /**
     * An openPage extra is held until Dart asks for it, and it is answered once only. Dart has
     * asked by then, so a later new intent goes straight out as navigate, with openAlarmList
     * becoming page "clock". The same extra relaunched from history is ignored, so pendingPage
     * stays null.
     */
    @Test
    public void pagesWaitUntilDartAsksThenGoStraightToNavigate() {
        Intent launchIntent = new Intent(app(), MainActivity.class).putExtra("openPage", "chat");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        MainActivity a = controller.get();
        assertEquals("chat", call(a, a.appShortcutsChannelName, "consumePendingShortcut", null));
        assertNull(call(a, a.appShortcutsChannelName, "consumePendingShortcut", null));

        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("openAlarmList", true));
        assertEquals(Map.of("page", "clock"), lastSent(a, a.appShortcutsChannelName).arguments);
        assertEquals("navigate", lastSent(a, a.appShortcutsChannelName).method);

        Intent fromHistory = new Intent(launchIntent).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        MainActivity b = launch(fromHistory);
        assertNull(b.pendingPage);
    }

    /**
     * Two exit records are set before launch: an ANR at 100 with a 70 000-character trace, and a
     * native crash at 200. The ANR trace must be cut to 60 000 characters. The native trace keeps
     * only runs of six or more printable bytes, so "ab" is dropped and "backtrace" and "#00 pc"
     * each end with a newline. That crash's tombstone is saved as tombstone_200.pb, and sinceMs
     * 150 keeps only the record at 200.
     */
    @Test
    public void exitInfoReportsNewerExitsWithCappedTracesAndSavedTombstones() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        String anr = "a".repeat(70_000);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(100)
                .setTraceInputStream(new ByteArrayInputStream(anr.getBytes(StandardCharsets.UTF_8))).build());
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(200)
                .setTraceInputStream(new ByteArrayInputStream("backtrace\0ab\0#00 pc".getBytes(StandardCharsets.UTF_8))).build());
        MainActivity a = launch(null);

        List<?> all = (List<?>) call(a, a.crashChannelName, "getExitInfo", null);
        assertEquals(2, all.size());
        for (Object o : all) {
            Map<?, ?> item = (Map<?, ?>) o;
            if (item.get("reason").equals(ApplicationExitInfo.REASON_ANR)) {
                assertEquals(60_000, ((String) item.get("trace")).length());
            } else {
                assertEquals("backtrace\n#00 pc\n", item.get("trace"));
                assertTrue(new File((String) item.get("tombstone")).getName().equals("tombstone_200.pb"));
                assertTrue(new File((String) item.get("tombstone")).length() > 0);
            }
        }
        assertEquals(1, ((List<?>) call(a, a.crashChannelName, "getExitInfo", Map.of("sinceMs", 150))).size());
        assertEquals(true, call(a, a.crashChannelName, "simulateNativeCrash", null));
    }

    @Test
    public void printableStringsKeepRunsOfSixOrMore() {
        // "abc" is too short and dropped, "abcdefg" is kept, 0x80 ends a run, and "xyzxyz" is
        // exactly six long and kept; each kept run ends with a newline.
        byte[] data = {'a', 'b', 'c', 0, 'a', 'b', 'c', 'd', 'e', 'f', 'g', (byte) 0x80, 'x', 'y', 'z', 'x', 'y', 'z'};
        assertEquals("abcdefg\nxyzxyz\n", MainActivity.extractPrintableStrings(null, data));
        // Empty input gives an empty string, with no newline.
        assertEquals("", MainActivity.extractPrintableStrings(null, new byte[0]));
    }

    @Test
    public void signingInfoHashesEachCertificateAndReportsDebuggable() throws Exception {
        // One three-byte certificate is installed as the package's signature and the debuggable
        // flag is set before launch. The reply must list that certificate's SHA-256 as lowercase
        // hex, two digits per byte, and report debuggable true.
        byte[] cert = {1, 2, 3};
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(app().getPackageManager()).installPackage(info);
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity a = launch(null);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) hex.append(String.format("%02x", b));
        Map<?, ?> reply = (Map<?, ?>) call(a, a.appSignatureChannelName, "getSigningInfo", null);
        assertEquals(List.of(hex.toString()), reply.get("sha256"));
        assertEquals(true, reply.get("debuggable"));
    }

    @Test
    public void permissionCallsReportGrantsAndOpenTheAppsSettingsScreens() {
        // Each check answers whatever the shadowed grant is at call time, so flipping a setting
        // changes the next answer without a relaunch.
        MainActivity a = launch(null);
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, call(a, a.alarmPermsChannelName, "canDrawOverlays", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call(a, a.alarmPermsChannelName, "canDrawOverlays", null));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, call(a, a.alarmPermsChannelName, "canScheduleExactAlarms", null));
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, call(a, a.alarmPermsChannelName, "canPostNotifications", null));

        // Each open request starts the matching settings screen. Overlay settings get a package:
        // URI and notification settings get EXTRA_APP_PACKAGE, both naming this app.
        call(a, a.alarmPermsChannelName, "openOverlaySettings", null);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + a.getPackageName(), opened.getDataString());
        call(a, a.alarmPermsChannelName, "openNotificationSettings", null);
        assertEquals(a.getPackageName(), shadowOf(a).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        call(a, a.alarmPermsChannelName, "openExactAlarmSettings", null);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        call(a, a.alarmPermsChannelName, "openFullScreenIntentSettings", null);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).getNextStartedActivity().getAction());
    }
}
