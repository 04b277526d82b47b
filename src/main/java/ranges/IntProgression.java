/*
 * Normalises last once, in the constructor, so every iterator that iterator() builds starts from
 * the same three final fields.
 */
package ranges;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * An int progression from first to last by step. Last is moved back to the last value
 * that first plus whole steps reaches, so the iterator ends on it: 1, 6, step 2 gives 1, 3, 5.
 */
public class IntProgression implements Iterable<Integer>, KMappedMarker {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        // Falling case: 10, 0, step -3 gives 0 + floorMod(10, 3) = 1, so 10, 7, 4, 1. An empty
        // progression keeps last as given.
        this.last = step > 0 ? (first >= last ? last : last - Math.floorMod(last - first, step))
                : (first <= last ? last : last + Math.floorMod(first - last, -step));
        this.step = step;
    }

    @Override
    public final Iterator<Integer> iterator() {
        return new IntProgressionIterator(first, last, step);
    }
}
