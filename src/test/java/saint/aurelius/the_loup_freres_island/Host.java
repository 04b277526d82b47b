/*
 * Keeps the ServiceController that settle() builds for each service class, keyed by class name.
 * Repeated starts then reach the same instance, and service() can hand it to a test until the
 * service is destroyed. The static helpers reach the Application and an activity's Dart executor,
 * whose call() carries requests in and whose sent list records what the app sent out.
 */
package saint.aurelius.the_loup_freres_island;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper in Android's and Dart's places: runs the services that the app starts and stops, as
 * Android would, and calls MainActivity's channels as Dart would.
 */
final class Host {
    /**
     * Class name to controller for each live service; destroy() removes the entry, so a later
     * start creates a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows on every start so each onStartCommand gets a new startId, as Android gives.
     */
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /**
     * Replies come back as return values; the tests see failures as IllegalStateException for an
     * error reply and UnsupportedOperationException for a missing handler or method.
     */
    static Object call(MainActivity activity, String channel, String method, Object arguments) {
        return dart(activity).call(channel, method, arguments);
    }

    /** The last call that the app sent to Dart. */
    static MethodCall lastSent(MainActivity activity, String channel) {
        // Only the newest entry is read, so the result is null when that entry went to another
        // channel; an empty sent list makes get(-1) throw.
        Map.Entry<String, MethodCall> last = dart(activity).sent.get(dart(activity).sent.size() - 1);
        return channel.equals(last.getKey()) ? last.getValue() : null;
    }

    /** Runs each started service's onStartCommand, destroys the stopped ones, until nothing is left. */
    void settle() {
        // Repeats whole passes because running or destroying a service can post looper work or
        // start and stop others. It ends after a pass that started nothing and destroyed nothing.
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                changed = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    try {
                        // create() runs only on a service's first start; later starts reuse the
                        // controller, as a running service would get another onStartCommand.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            // Copies the keys first, because destroy() removes entries from the map while this
            // loop walks it.
            for (String name : services.keySet().toArray(new String[0])) {
                // A service that called stopSelf does not appear among stopped services, so each
                // live one is asked directly.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) changed |= destroy(name);
            }
        }
    }

    /**
     * Reports whether anything was destroyed, so a stop for a service never started does not count
     * as a change in settle().
     */
    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
        return controller != null;
    }

    <T extends Service> T service(Class<T> type) {
        // Null when the service was never started or has been destroyed.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }
}
