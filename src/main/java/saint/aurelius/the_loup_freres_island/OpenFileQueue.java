package saint.aurelius.the_loup_freres_island;

import kotlin.collections.ArrayDeque;

/**
 * Paths of copied incoming files; hold INSTANCE's lock for every access.
 */
public final class OpenFileQueue {
    // Also serves as the lock guarding pendingPaths
    public static final OpenFileQueue INSTANCE = new OpenFileQueue();
    public static final ArrayDeque<String> pendingPaths = new ArrayDeque<>();

    private OpenFileQueue() {
    }
}
