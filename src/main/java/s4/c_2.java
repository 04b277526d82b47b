package s4;

public final class c_2 extends a_2 {
    /**
     * First 1 is above last 0, so this shared instance is empty.
     */
    public static final c_2 O = new c_2(1, 0, 1);

    public final boolean equals(Object obj) {
        if (obj instanceof c_2) {
            // Any two empty instances are equal, whatever their bounds.
            if (!isEmpty() || !((c_2) obj).isEmpty()) {
                c_2 intRange = (c_2) obj;
                if (this.L != intRange.L || this.M != intRange.M) {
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
        return (this.L * 31) + this.M;
    }

    public final boolean isEmpty() {
        return this.L > this.M;
    }

    public final String toString() {
        return this.L + ".." + this.M;
    }

    public c_2(int first, int last, int step) {
        super(first, last, step);
    }
}
