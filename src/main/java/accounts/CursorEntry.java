/*
 * Holds a cached cursor and a timestamp; CursorCache closes the cursor when it evicts the entry.
 */
package accounts;

import android.database.Cursor;

public final class CursorEntry {
    public Cursor cursor;
    public long timestamp;
}
