package s4;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * An int progression from first (L) to last (M) by step (N). Last is moved back to the last value
 * that first plus whole steps reaches, so the iterator ends on it: 1, 6, step 2 gives 1, 3, 5.
 */
public class a_2 implements Iterable<Integer>, KMappedMarker {
    public final int L;
    public final int M;
    public final int N;

    public a_2(int first, int last, int step) {
        this.L = first;
        this.M = step > 0 ? (first >= last ? last : last - Math.floorMod(last - first, step))
                : (first <= last ? last : last + Math.floorMod(first - last, -step));
        this.N = step;
    }

    @Override
    public final Iterator<Integer> iterator() {
        return new b_2(L, M, N);
    }
}
