/*
 * Implements ItemListener by turning each reported entry into one row of the caller's
 * MatrixCursor, filling only the cells whose column index is not -1. onEntry puts values under
 * their named positions and stores the parent of the given path. onRowExtended writes an id-led
 * row that is shifted by one slot.
 */
package app.drive;

import android.database.MatrixCursor;

import app.mediafire.ItemListener;

import ru.dornezo.zarchivercloud.Utils;

public final class ExtendedRowWriter implements ItemListener {

    /**
     * Selects the onRowExtended branch; onEntry does not read it.
     */
    public final int mode;

    public final int nameIndex;
    public final int sizeIndex;
    public final int dateIndex;
    public final int dirIndex;
    /**
     * The slot for the parent path in onEntry and for the 1 or 0 isDir flag in onRowExtended; -1
     * skips that cell.
     */
    public final int pathIndex;

    public final String[] columns;
    /**
     * The caller's cursor object itself is kept, so rows added here show up in the caller's
     * cursor.
     */
    public final MatrixCursor cursor;

    public ExtendedRowWriter(String[] columns, int nameIndex, int sizeIndex, int dateIndex, int dirIndex, int pathIndex, MatrixCursor cursor, int mode) {
        this.mode = mode;
        this.columns = columns;
        this.nameIndex = nameIndex;
        this.sizeIndex = sizeIndex;
        this.dateIndex = dateIndex;
        this.dirIndex = dirIndex;
        this.pathIndex = pathIndex;
        this.cursor = cursor;
    }

    @Override
    public void onEntry(String name, long size, long date, boolean isDir, String path) {
        // A new array for each row, sized to the whole projection, so columns without a mapped
        // index stay null.
        Object[] row = new Object[columns.length];
        if (nameIndex != -1)
            row[nameIndex] = name;
        if (sizeIndex != -1)
            row[sizeIndex] = size;
        if (dateIndex != -1)
            row[dateIndex] = date;
        if (dirIndex != -1)
            row[dirIndex] = isDir ? 1 : 0;
        if (pathIndex != -1) {
            // The path is stored after passing through Utils.getFileParent.
            row[pathIndex] = Utils.getFileParent(path);
        }
        cursor.addRow(row);
    }

    /**
     * Every branch writes the same row, and modes other than 1 and 2 take default. Values go in by
     * position: id in the name slot, name in the size slot, size in the date slot, modified in the
     * dir slot and isDir in the path slot.
     */
    public void onRowExtended(String id, String name, long size, long modified, boolean isDir) {
        switch (mode) {
            default: {
                // As in onEntry, cells whose index is -1 are skipped and stay null, and one row is
                // added for each call.
                Object[] row = new Object[columns.length];
                if (nameIndex != -1)
                    row[nameIndex] = id;
                if (sizeIndex != -1)
                    row[sizeIndex] = name;
                if (dateIndex != -1)
                    row[dateIndex] = size;
                if (dirIndex != -1)
                    row[dirIndex] = modified;
                if (pathIndex != -1)
                    row[pathIndex] = isDir ? 1 : 0;
                cursor.addRow(row);
            }
            break;
            case 1: {
                Object[] row = new Object[columns.length];
                if (nameIndex != -1)
                    row[nameIndex] = id;
                if (sizeIndex != -1)
                    row[sizeIndex] = name;
                if (dateIndex != -1)
                    row[dateIndex] = size;
                if (dirIndex != -1)
                    row[dirIndex] = modified;
                if (pathIndex != -1)
                    row[pathIndex] = isDir ? 1 : 0;
                cursor.addRow(row);
            }
            break;
            case 2: {
                Object[] row = new Object[columns.length];
                if (nameIndex != -1)
                    row[nameIndex] = id;
                if (sizeIndex != -1)
                    row[sizeIndex] = name;
                if (dateIndex != -1)
                    row[dateIndex] = size;
                if (dirIndex != -1)
                    row[dirIndex] = modified;
                if (pathIndex != -1)
                    row[pathIndex] = isDir ? 1 : 0;
                cursor.addRow(row);
            }
            break;
        }

    }
}
