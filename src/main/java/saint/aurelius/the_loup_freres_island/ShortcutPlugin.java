/*
 * Flutter plugin that answers calls on the "app.channel.shortcuts" method channel.
 * pushConversationShortcut builds a long-lived conversation shortcut for a person, using an image
 * file as the icon. removeShortcut deletes a dynamic shortcut by its id. getContentUri copies a
 * file into the "notif_images" cache folder and returns a FileProvider content URI, granting read
 * access to the system UI package. The application context is stored when the plugin attaches to
 * the engine and cleared when it detaches. Any call that arrives while detached is rejected with
 * NO_CONTEXT, and each failure is reported back to Dart as an error code rather than thrown.
 */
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

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;

public final class ShortcutPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine. Its handler is cleared on detach.
     */
    private MethodChannel channel;
    /**
     * The application context. It is null before attach and after detach, and onMethodCall checks
     * for that first.
     */
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // This channel name must match the name the Dart side uses, or calls will never arrive
        // here.
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "app.channel.shortcuts");
        this.channel.setMethodCallHandler(this);
        this.context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler and the context stops late calls from using a stale engine.
        this.channel.setMethodCallHandler(null);
        this.context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Context ctx = this.context;
        // Guards every method, because the context is null once the plugin has detached.
        if (ctx == null) {
            result.error("NO_CONTEXT", "Context is null", null);
            return;
        }

        String method = call.method;
        if (method != null) {
            // Any method name that is not matched falls to notImplemented, as does a null name
            // below.
            switch (method) {
                case "pushConversationShortcut":
                    // Extraction
                    String id = call.argument("id");
                    String name = call.argument("name");
                    String imagePath = call.argument("imagePath");

                    // All three arguments are required. Any that is missing ends the call with
                    // INVALID_ARGS before anything is built.
                    if (id == null || name == null || imagePath == null) {
                        result.error("INVALID_ARGS", "Missing ID, Name, or ImagePath", null);
                        return;
                    }

                    try {
                        // Load Image
                        File imgFile = new File(imagePath);
                        // Existence is checked before decoding so that a bad path gives
                        // FILE_NOT_FOUND.
                        if (!imgFile.exists()) {
                            result.error("FILE_NOT_FOUND", "Image file not found at path", null);
                            return;
                        }
                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        // The icon is adaptive, so launchers mask it and may crop the outer edge
                        // of the image.
                        IconCompat icon = IconCompat.createWithAdaptiveBitmap(bitmap);

                        // Build Person
                        Person person = new Person.Builder()
                                .setName(name)
                                .setIcon(icon)
                                .setKey(id)
                                .build();

                        // Build Intent to Open the App
                        Intent intent = new Intent(ctx, MainActivity.class);
                        // Shortcut intents need an action set. VIEW opens MainActivity.
                        intent.setAction(Intent.ACTION_VIEW);
                        // NEW_TASK is needed because the shortcut starts the activity from outside
                        // any existing task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Build Shortcut
                        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(ctx, id)
                                .setShortLabel(name)
                                .setLongLabel(name)
                                .setIcon(icon)
                                .setIntent(intent)
                                .setLongLived(true)
                                .setCategories(Collections.singleton("android.shortcut.conversation"))
                                .setPerson(person);

                        // Force update
                        ShortcutManagerCompat.pushDynamicShortcut(ctx, builder.build());

                        // Setting long-lived, the conversation category and a Person together is
                        // what lets the system treat this as a conversation shortcut. The Person
                        // key reuses the shortcut id.
                        result.success(true);
                    } catch (Exception e) {
                        result.error("SHORTCUT_ERROR", e.getMessage(), null);
                    }
                    break;

                case "removeShortcut":
                    String shortcutId = call.argument("id");
                    if (shortcutId == null) {
                        result.error("INVALID_ARGS", "Missing ID", null);
                        return;
                    }
                    try {
                        // The single id is wrapped in a one-element list, because the API takes a
                        // list of ids.
                        ShortcutManagerCompat.removeDynamicShortcuts(ctx, CollectionsKt.listOf(shortcutId));

                        // Reports true once removal returns without an exception.
                        result.success(true);
                    } catch (Exception e) {
                        result.error("SHORTCUT_ERROR", e.getMessage(), null);
                    }
                    break;

                case "getContentUri":
                    // Extract the file path passed from your Flutter code
                    String path = call.argument("path");

                    if (path == null) {
                        result.error("INVALID_ARGS", "Missing path", null);
                        return;
                    }

                    try {
                        // Convert absolute path to a File object
                        File sourceFile = new File(path);

                        // Ensure the file physically exists on the device
                        if (!sourceFile.exists()) {
                            result.error("FILE_NOT_FOUND", "File not found at path", null);
                            return;
                        }

                        // Copy the file to a standard, FileProvider-accessible directory
                        File cacheDir = new File(ctx.getCacheDir(), "notif_images");
                        // mkdirs returns false when the folder already exists. That result is
                        // ignored.
                        cacheDir.mkdirs(); // Ensure the directory exists

                        // The copy keeps the source file's name. Two sources both named "a.png"
                        // map to the same cache file, and because copyTo is told to overwrite, the
                        // later copy replaces the earlier one.
                        File destFile = new File(cacheDir, sourceFile.getName());

                        // Copy file data
                        FilesKt.copyTo(sourceFile, destFile, true, 8192);

                        // Generate the content:// URI using the FileProvider bridge
                        Uri contentUri = FileProvider.getUriForFile(
                                ctx,
                                ctx.getPackageName() + ".fileprovider",
                                destFile
                        );

                        // The authority is the package name plus ".fileprovider". It must match
                        // the provider declared in the manifest, and its path configuration must
                        // cover "notif_images". FileProvider throws when the file lies outside the
                        // configured paths, and that surfaces here as URI_ERROR.
                        ctx.grantUriPermission(
                                "com.android.systemui",
                                contentUri,
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );

                        // Return the URI string back to your Dart code
                        result.success(contentUri.toString());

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
