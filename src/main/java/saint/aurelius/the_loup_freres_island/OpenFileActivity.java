/*
 * Takes files that other apps share (SEND) or open (VIEW) with this app, copies each one into an
 * "incoming" folder under the app cache, and appends the copied absolute paths to the shared
 * OpenFileQueue deque while holding its lock. onCreate runs this copy step first. It then brings
 * the app's own launcher activity forward and finishes itself right away. Any URI that cannot be
 * read or copied is skipped, and the remaining ones are still queued.
 */
package saint.aurelius.the_loup_freres_island;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public final class OpenFileActivity extends Activity {

    // Copies files sent or opened from other apps into the cache and queues their paths.
    public final void queueSharedFiles(Intent intent) {
        if (intent != null) {
            List<Uri> uris = new ArrayList<>();
            String action = intent.getAction();
            if (action != null) {
                // The switch compares string hash codes, and the equals check in each case
                // confirms the action, because different strings can share a hash. Any other
                // action leaves the list empty.
                switch (action.hashCode()) {
                    case -1173264947:
                        if (action.equals("android.intent.action.SEND")) {
                            Uri streamUri;
                            // From API 33 the typed getParcelableExtra overload is used. Older
                            // releases only have the untyped one.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                streamUri = intent.getParcelableExtra(
                                        "android.intent.extra.STREAM", Uri.class);
                            } else {
                                streamUri = intent.getParcelableExtra("android.intent.extra.STREAM");
                            }
                            if (streamUri != null) {
                                uris.add(streamUri);
                            }
                        }
                        break;
                    case -1173171990:
                        if (action.equals("android.intent.action.VIEW")) {
                            Uri data = intent.getData();
                            if (data != null) {
                                uris.add(data);
                            }
                        }
                        break;
                }
            }
            // Each URI is handled on its own. An exception while copying one of them leaves its
            // path null, so it is not queued, and the loop moves on to the next.
            for (Uri uri : uris) {
                String path = null;
                try {
                    File incomingDir = new File(getCacheDir(), "incoming");
                    // The boolean returned by mkdirs is ignored, because it is false when the
                    // folder already exists.
                    incomingDir.mkdirs();
                    String displayName;
                    // The provider is asked for the display-name column. The cursor is closed by
                    // try-with-resources, and a failed or empty query falls through to the
                    // fallbacks below.
                    try (Cursor cursor = getContentResolver().query(uri,
                            new String[]{"_display_name"},
                            null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            displayName = cursor.getString(0);
                        } else {
                            displayName = null;
                        }
                    } catch (Exception e) {
                        displayName = null;
                    }
                    // Fallback order is the provider's display name, then the last path segment of
                    // the URI, then a fixed default name.
                    if (displayName == null) {
                        displayName = uri.getLastPathSegment();
                        if (displayName == null) {
                            displayName = "shared.loup";
                        }
                    }
                    // Every character outside letters, digits, dot, underscore and hyphen becomes
                    // an underscore, so "my photo (1).png" becomes "my_photo__1_.png".
                    Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
                    String replaced = pattern.matcher(displayName).replaceAll("_");
                    // Keeps at most the first 80 characters. Shorter names pass through unchanged.
                    String shortName = StringsKt.take(replaced, 80);
                    // A millisecond timestamp is put in front of the name, giving names like
                    // "123_my_photo__1_.png", so shares with the same name get distinct files.
                    File destFile = new File(incomingDir,
                            System.currentTimeMillis() + "_" + shortName);
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // openInputStream can return null. In that case path stays null and nothing is
                    // queued for this URI.
                    if (inputStream != null) {
                        try (InputStream stream = inputStream;
                             FileOutputStream outputStream = new FileOutputStream(destFile)) {
                            // Copies the stream using an 8192-byte buffer. Both streams are closed
                            // on exit, whether the copy succeeds or fails.
                            ByteStreamsKt.copyTo(stream, outputStream, 8192);
                        }
                        path = destFile.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // A file that cannot be copied is skipped
                }
                if (path != null) {
                    // OpenFileQueue.INSTANCE is the lock for pendingPaths, so every access to the
                    // deque has to synchronize on it.
                    synchronized (OpenFileQueue.INSTANCE) {
                        OpenFileQueue.pendingPaths.addLast(path);
                        // Caps the queue at 32 entries by dropping the oldest ones. Adding a 33rd
                        // path removes the first path that was queued.
                        while (OpenFileQueue.pendingPaths.size() > 32) {
                            OpenFileQueue.pendingPaths.removeFirst();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Copy failures are swallowed here so the app is still brought forward below.
        try {
            this.queueSharedFiles(getIntent());
        } catch (Exception ignored) {
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity. In
        // that case nothing is started.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // REORDER_TO_FRONT reuses an existing instance of the launcher activity if one is
            // running. NEW_TASK lets the launch start a task when none exists.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
        // The activity finishes in every case, with or without a launch.
        finish();
    }
}
