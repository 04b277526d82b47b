/*
 * Checks three things: files shared from other apps, the JVM crash and guard logs, and the
 * shortcuts plugin with its FileProvider URIs. Shared content comes from URIs whose streams are
 * registered on the shadow content resolver, and copies and logs are read back from disk. Channel
 * requests go straight through Host.call without settling services. Errors reach the test as
 * exceptions whose message starts with the error code.
 */
package saint.aurelius.the_loup_freres_island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static saint.aurelius.the_loup_freres_island.Host.app;
import static saint.aurelius.the_loup_freres_island.Host.call;
import static saint.aurelius.the_loup_freres_island.Host.lastSent;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.pm.ShortcutManagerCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Open files (job 5), start and crash logs (jobs 1, 7) and shortcuts (job 19). */
@RunWith(RobolectricTestRunner.class)
public class FilesAndLogsTest {

    /**
     * Makes a content URI under another app's authority with the name URL-encoded. It registers
     * the UTF-8 bytes of content as that URI's stream, so the app reads them when it opens the
     * URI.
     */
    private static Uri shared(String name, String content) {
        Uri uri = Uri.parse("content://other.app/files/" + Uri.encode(name));
        shadowOf(app().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /**
     * Folder the crash_jvm_ reports and jvm_guard.log are read from: logs inside the app's private
     * directory got with getDir("app_flutter").
     */
    private static File logs() {
        return new File(app().getDir("app_flutter", 0), "logs");
    }

    @Test
    public void sharedFilesAreCopiedQueuedAndHandedToDart() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        // Drains anything already pending so that the later consume returns only this share.
        call(a, a.openFileChannelName, "consumePendingOpenFiles", null);

        // OpenFileActivity copies the shared stream and finishes, bringing MainActivity forward
        // rather than staying open.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("my photo (1).jpg", "pixels"));
        OpenFileActivity opener = Robolectric.buildActivity(OpenFileActivity.class, send).create().get();
        assertTrue(opener.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(opener).getNextStartedActivity().getComponent().getClassName());

        List<?> paths = (List<?>) call(a, a.openFileChannelName, "consumePendingOpenFiles", null);
        File copied = new File((String) paths.get(0));
        // The copy keeps the name after a prefix, with the space and both parentheses each turned
        // into an underscore: "my photo (1).jpg" ends as "_my_photo__1_.jpg".
        assertTrue(copied.getName().endsWith("_my_photo__1_.jpg"));
        assertEquals(new File(app().getCacheDir(), "incoming"), copied.getParentFile());
        assertEquals("pixels", new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));

        // Dart is ready now: the next resume sends what came in, at most the 32 newest.
        for (int i = 0; i < 33; i++) {
            // 33 shares, f0 to f32, are queued while Dart is ready; only the newest 32 are kept,
            // so f0 is dropped and the first path sent ends with "_f1.txt".
            opener.queueSharedFiles(new Intent(Intent.ACTION_VIEW, shared("f" + i + ".txt", "x")));
        }
        // Resuming pushes the queue to Dart unasked and empties it, so a consume afterwards
        // returns an empty list.
        main.pause().resume();
        List<?> sent = (List<?>) lastSent(a, a.openFileChannelName).arguments;
        assertEquals(32, sent.size());
        assertTrue(((String) sent.get(0)).endsWith("_f1.txt"));
        assertEquals(List.of(), call(a, a.openFileChannelName, "consumePendingOpenFiles", null));
    }

    /**
     * A previous default handler is installed before app onCreate, which must wrap it. The wrapper
     * must write exactly one crash_jvm_ report naming the thread, the started MainActivity and the
     * exception. Then it must hand the same Throwable on to the previous handler.
     */
    @Test
    public void uncaughtErrorsGetAFatalReportAndReachThePreviousHandler() throws Exception {
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        app().onCreate();
        Robolectric.buildActivity(MainActivity.class).setup();

        RuntimeException boom = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, handedOn[0]);
        File[] reports = logs().listFiles((dir, name) -> name.startsWith("crash_jvm_"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("JVM FATAL"));
        assertTrue(report.contains("where:   thread " + Thread.currentThread().getName()));
        assertTrue(report.contains("activity: MainActivity (started="));
        assertTrue(report.contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void caughtErrorsAppendToTheGuardLogWhichRotatesPast256KiB() throws Exception {
        // A caller that throws: a stored schedule that can't be read.
        app().getSharedPreferences("clock_scheduler", 0).edit().putString("upcoming_x", "1|a").commit();
        // The package-replaced broadcast reaches BootRescheduleReceiver, which cannot read the
        // stored "1|a" entry. It appends a "JVM caught" entry naming the receiver to
        // jvm_guard.log.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File guard = new File(logs(), "jvm_guard.log");
        String text = new String(Files.readAllBytes(guard.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("JVM caught"));
        assertTrue(text.contains("where:   BootRescheduleReceiver"));

        // Pads the log past 256 KiB so the next write rotates. The full file must move to
        // jvm_guard.log.1 unchanged, and a new log must start holding only the new entry, well
        // under 10 000 bytes.
        try (FileOutputStream out = new FileOutputStream(guard, true)) {
            out.write(new byte[256 * 1024]);
        }
        long full = guard.length();
        CrashGuard.writeLog("again", new IllegalStateException());
        assertEquals(full, new File(logs(), "jvm_guard.log.1").length());
        assertTrue(guard.length() < 10_000);
    }

    @Test
    public void shortcutsArePushedAndRemovedAndFilesGetContentUris() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        // An 8×8 PNG on disk serves as the conversation shortcut's image.
        File image = new File(app().getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String channel = "app.channel.shortcuts";
        assertEquals(true, call(a, channel, "pushConversationShortcut",
                Map.of("id", "c1", "name", "Loup", "imagePath", image.getPath())));
        assertEquals("c1", ShortcutManagerCompat.getDynamicShortcuts(a).get(0).getId());
        assertEquals(true, call(a, channel, "removeShortcut", Map.of("id", "c1")));
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(a).isEmpty());

        // getContentUri copies the file into cache/notif_images and answers with its FileProvider
        // content URI; the copy must be as long as the source.
        String uri = (String) call(a, channel, "getContentUri", Map.of("path", image.getPath()));
        assertEquals("content://saint.aurelius.the_loup_freres_island.fileprovider/notif_images/face.png", uri);
        assertEquals(image.length(), new File(new File(app().getCacheDir(), "notif_images"), "face.png").length());

        // A push without imagePath must fail with INVALID_ARGS, and a path with no file behind it
        // with FILE_NOT_FOUND.
        for (Object[] bad : new Object[][] {
                {"pushConversationShortcut", Map.of("id", "c1", "name", "Loup"), "INVALID_ARGS"},
                {"getContentUri", Map.of("path", "/nowhere.png"), "FILE_NOT_FOUND"}}) {
            try {
                call(a, channel, (String) bad[0], bad[1]);
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith((String) bad[2]));
            }
        }
        // Once detached from the engine, the plugin no longer answers.
        main.destroy();
        // Once the activity is destroyed the shortcuts channel has no handler, and the call fails
        // with UnsupportedOperationException naming the channel.
        try {
            call(a, channel, "removeShortcut", Map.of("id", "c1"));
            fail();
        } catch (UnsupportedOperationException detached) {
            assertTrue(detached.getMessage().contains(channel));
        }
    }
}
