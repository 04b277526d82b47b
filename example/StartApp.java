/*
 * A JUnit test with no assertions: it passes unless a step throws, and the two replies show up
 * only on standard output.
 */
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import saint.aurelius.the_loup_freres_island.MainActivity;

/**
 * The README's start example: Robolectric launches the application and MainActivity, then this
 * does the Dart side's part: getPlatform and getDeviceSpecs over their channels, replies printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so it is fully started
        // before its engine is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor();
        System.out.println("getPlatform: " + dart.call(activity.coreChannelName, "getPlatform", null));
        System.out.println("getDeviceSpecs: " + dart.call(activity.crashChannelName, "getDeviceSpecs", null));
    }
}
