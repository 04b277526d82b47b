/*
 * Walks an IntProgression by adding step until it hands out finalElement, and keeps hasNext true
 * until that last value is taken. The public mutable fields hold the whole cursor.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * A raw Iterator, so next() returns an Object boxed by Integer.valueOf; nextInt() gives the
 * unboxed int.
 */
public final class IntProgressionIterator implements Iterator, KMappedMarker {
    public final int finalElement;
    public boolean hasNext;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // Empty when the step points away from last, e.g. first 5, last 1, step 1.
        boolean hasElements = step > 0 ? first <= last : first >= last;
        this.hasNext = hasElements;
        // When empty, next starts at last, so the first nextInt reaches the value == finalElement
        // branch with hasNext false and throws.
        this.next = hasElements ? first : last;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override // java.util.Iterator
    public final Object next() {
        // Delegates to nextInt, so the end-of-run and throwing rules are the same for both.
        return Integer.valueOf(nextInt());
    }

    public final int nextInt() {
        int value = this.next;
        // The run ends only when a value exactly equals finalElement, so last must be first plus
        // whole steps: 1, 5, step 2 gives 1, 3, 5.
        if (value != this.finalElement) {
            // Example 1, 5, step 2: returning 1 sets next to 3, and returning 3 sets it to 5.
            this.next = this.step + value;
        } else {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            // After the final value hasNext is false, so the next nextInt finds value ==
            // finalElement again and throws.
            this.hasNext = false;
        }
        return value;
    }

    @Override // java.util.Iterator
    public final void remove() {
        // Always throws, because a progression can't be changed.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
