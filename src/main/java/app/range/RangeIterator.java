/*
 * Iterates start, start+step and so on, stopping after it yields a value exactly equal to end;
 * reaching end sets hasMore to false.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class RangeIterator implements Iterator {
    public final int end;
    public boolean hasMore;
    public final int step;
    public int next;

    public RangeIterator(final int start, final int end, final int step) {
        this.step = step;
        this.end = end;
        // With a positive step the range is non-empty when start <= end, otherwise when start >=
        // end; for example, (1, 5, 2) yields 1, 3, 5.
        this.hasMore = step > 0 ? start <= end : start >= end;
        this.next = hasMore ? start : end;
    }

    public final int nextValue() {
        final int value = next;
        // On an empty range, next equals end and hasMore is false, so the first call throws
        // NoSuchElementException.
        if (value == end) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            next += step;
        }
        return value;
    }

    @Override
    public final boolean hasNext() {
        return hasMore;
    }

    @Override
    public final Object next() {
        return nextValue();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
