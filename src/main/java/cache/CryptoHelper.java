package cache;

import android.database.Cursor;
import android.os.SystemClock;

import accounts.CursorCache;
import accounts.CursorEntry;

/**
 * The provider's listing cache: cursors by folder key, least recently used first out once the
 * cached rows pass CursorCache's limit.
 */
public final class CryptoHelper {
    public final CursorCache map = new CursorCache(this);
    public int cachedRowCount;

    // The argument is the expected number of folders; the map grows as needed.
    public CryptoHelper(int folders) {
    }

    public synchronized void put(int key, Cursor cursor) {
        CursorEntry entry = new CursorEntry();
        entry.cursor = cursor;
        entry.timestamp = SystemClock.elapsedRealtime();
        cachedRowCount += cursor.getCount();
        remove(key);
        map.put(key, entry);
    }

    public synchronized void remove(int key) {
        CursorEntry entry = (CursorEntry) map.remove(key);
        if (entry != null) cachedRowCount -= entry.cursor.getCount();
    }
}
