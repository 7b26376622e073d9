/*
 * Keeps cursors in least-recently-accessed order, and after a put closes and evicts the eldest one
 * whenever the row count shared in store exceeds 100000.
 */
package accounts;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

import cache.CryptoHelper;

public final class CursorCache extends LinkedHashMap {
    public final CryptoHelper store;

    public CursorCache(CryptoHelper cache) {
        // With access order true, a get moves an entry to the end, so eviction takes the least
        // recently used entry.
        super(0, 0.75f, true);
        this.store = cache;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry entry) {
        CryptoHelper cache = this.store;
        if (cache.cachedRowCount > 100000) {
            Cursor cursor = ((CursorEntry) entry.getValue()).cursor;
            cache.cachedRowCount -= cursor.getCount();
            cursor.close();
            return true;
        }
        return false;
    }
}
