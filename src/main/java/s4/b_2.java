package s4;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class b_2 implements Iterator, KMappedMarker {
    public final int M;
    public boolean N;
    public int O;
    public final int L;

    public b_2(int first, int last, int step) {
        this.L = step;
        this.M = last;
        // Empty when the step points away from last, e.g. first 5, last 1, step 1.
        boolean hasElements = step > 0 ? first <= last : first >= last;
        this.N = hasElements;
        // When empty, O starts at last, so the first nextInt reaches the value == M branch with N
        // false and throws.
        this.O = hasElements ? first : last;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.N;
    }

    @Override // java.util.Iterator
    public final Object next() {
        return Integer.valueOf(nextInt());
    }

    public final int nextInt() {
        int value = this.O;
        // The run ends only when a value exactly equals M, so last must be first plus whole steps:
        // 1, 5, step 2 gives 1, 3, 5.
        if (value != this.M) {
            this.O = this.L + value;
        } else {
            if (!this.N) {
                throw new NoSuchElementException();
            }
            this.N = false;
        }
        return value;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
