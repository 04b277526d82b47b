/*
 * Adds value equality, hashing, emptiness and an a..b string to IntProgression. Equality looks
 * only at first and last, never at step.
 */
package ranges;

public final class IntRange extends IntProgression {
    /**
     * First 1 is above last 0, so this shared instance is empty.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public final boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            // Any two empty instances are equal, whatever their bounds.
            if (!isEmpty() || !((IntRange) obj).isEmpty()) {
                IntRange intRange = (IntRange) obj;
                if (this.first != intRange.first || this.last != intRange.last) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // One fixed hash for all empty instances keeps hashCode consistent with equals.
        if (isEmpty()) {
            return -1;
        }
        // Example: 1..3 hashes to 1 * 31 + 3 = 34.
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        // Empty when first is above last, as with 9, 2. The test ignores step, so a falling range
        // counts as empty here.
        return this.first > this.last;
    }

    public final String toString() {
        return this.first + ".." + this.last;
    }

    public IntRange(int first, int last, int step) {
        super(first, last, step);
    }
}
