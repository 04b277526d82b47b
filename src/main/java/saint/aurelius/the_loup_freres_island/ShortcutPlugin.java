package saint.aurelius.the_loup_freres_island;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.Person;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

/**
 * Flutter plugin on "app.channel.shortcuts" handling pushConversationShortcut, removeShortcut and
 * getContentUri; anything else is reported as not implemented.
 */
public final class ShortcutPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "app.channel.shortcuts");
        this.channel.setMethodCallHandler(this);
        this.context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // With context cleared, calls arriving after detach fail with NO_CONTEXT.
        this.channel.setMethodCallHandler(null);
        this.context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Context ctx;
        ctx = this.context;
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }

        String hautbois;
        hautbois = call.method;
        if (hautbois != null) {
            switch (hautbois) {
                case "pushConversationShortcut":
                    // Extraction
                    String meme = call.argument("id");
                    String memetwo = call.argument("name");
                    String memethree = call.argument("imagePath");

                    // All three arguments are required, so a shortcut is never built from partial
                    // data.
                    if (meme == null || memetwo == null || memethree == null) {
                        result.error("INVALID_ARGS", "Missing ID, Name, or ImagePath", null);
                        return;
                    }

                    try {
                        // Load Image
                        File imgFile = new File(memethree);
                        if (!imgFile.exists()) {
                            result.error("FILE_NOT_FOUND", "Image file not found at path", null);
                            return;
                        }
                        // decodeFile returns null for data it cannot decode; any exception that
                        // follows is reported as SHORTCUT_ERROR.
                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // An adaptive icon may have its outer edges masked by the launcher, so the
                        // image needs margin around its subject.
                        IconCompat icon = IconCompat.createWithAdaptiveBitmap(bitmap);

                        // Build Person
                        androidx.core.app.Person.Builder shortilla = new androidx.core.app.Person.Builder()
                                .setName(memetwo)
                                .setIcon(icon)
                                .setKey(meme);
                        Person person = shortilla.build();

                        // Build Intent to Open the App
                        Intent intent = new Intent(ctx, MainActivity.class);
                        // Shortcut intents must carry an action, otherwise building the shortcut
                        // fails.
                        intent.setAction(Intent.ACTION_VIEW);
                        // Needed because the shortcut starts the activity from outside any
                        // existing task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Build Shortcut
                        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(ctx, meme)
                                .setShortLabel(memetwo)
                                .setLongLabel(memetwo)
                                .setIcon(icon)
                                .setIntent(intent)
                                .setLongLived(true)
                                .setCategories(Collections.singleton("android.shortcut.conversation"))
                                .setPerson(person);

                        // Force update
                        ShortcutManagerCompat.pushDynamicShortcut(ctx, builder.build());

                        result.success(true);
                    } catch (Exception e) {
                        result.error("SHORTCUT_ERROR", e.getMessage(), null);
                    }
                    break;

                case "removeShortcut":
                    String meme2 = call.argument("id");
                    if (meme2 == null) {
                        result.error("INVALID_ARGS", "Missing ID", null);
                        return;
                    }
                    try {
                        // Only this one id is removed; other dynamic shortcuts stay.
                        List<String> vhs = CollectionsKt.listOf(meme2);

                        ShortcutManagerCompat.removeDynamicShortcuts(ctx, vhs);

                        result.success(true);
                    } catch (Exception e) {
                        result.error("SHORTCUT_ERROR", e.getMessage(), null);
                    }
                    break;

                case "getContentUri":
                    // 1. Extract the file path passed from your Flutter code
                    String memethreegpt = call.argument("path");

                    if (memethreegpt == null) {
                        result.error("INVALID_ARGS", "Missing path", null);
                        return;
                    }

                    try {
                        // 2. Convert absolute path to a File object
                        File bfile = new File(memethreegpt);

                        // 3. Ensure the file physically exists on the device
                        if (!bfile.exists()) {
                            result.error("FILE_NOT_FOUND", "File not found at path", null);
                            return;
                        }

                        // 4. Copy the file to a standard, FileProvider-accessible directory
                        File cacheDir = new File(ctx.getCacheDir(), "notif_images");
                        cacheDir.mkdirs(); // Ensure the directory exists

                        // The destination keeps only the source file name, so two sources with the
                        // same name overwrite each other here.
                        File destFile = new File(cacheDir, bfile.getName());

                        // Copy file data
                        FilesKt.copyTo(bfile, destFile, true, 8192);

                        // 5. Generate the content:// URI using the FileProvider bridge
                        Uri oboe = FileProvider.getUriForFile(
                                ctx,
                                ctx.getPackageName() + ".fileprovider",
                                destFile
                        );

                        // Lets System UI read the file through this URI so it can show the image
                        // in notifications.
                        ctx.grantUriPermission(
                                "com.android.systemui",
                                oboe,
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );

                        // 6. Return the URI string back to your Dart code
                        result.success(oboe.toString());

                    } catch (Exception e) {
                        // Catch any failures during the copy or URI generation process
                        result.error("URI_ERROR", e.getMessage(), null);
                    }
                    break;

                default:
                    result.notImplemented();
            }
        } else {
            result.notImplemented();
        }
    }
}
