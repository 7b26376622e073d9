/*
 * Integer range from start to end with a step held by Range; equality and hashing ignore step, and
 * any range whose start exceeds its end is empty.
 */
package app.range;

public final class IntRange extends Range {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public IntRange(final int start, final int end, final int step) {
        super(start, end, step);
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof IntRange) {
            final IntRange that = (IntRange) o;
            // All empty ranges are equal, so 5..3 equals EMPTY (1..0), and both hash to -1, which
            // keeps hashCode consistent with equals.
            return (isEmpty() && that.isEmpty()) || (this.start == that.start && this.end == that.end);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return isEmpty() ? -1 : 31 * start + end;
    }

    @Override
    public final boolean isEmpty() {
        return start > end;
    }

    @Override
    public final String toString() {
        return start + ".." + end;
    }
}
