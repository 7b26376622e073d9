/*
 * Turns each entry reported through ItemListener into one row of the caller's MatrixCursor,
 * filling name, size, date and a 1 or 0 directory flag wherever the matching index is not -1.
 */
package app.drive;

import android.database.MatrixCursor;

import app.mediafire.ItemListener;

/**
 * Определяем действие, которое требуется сделать с полученым списком
 */
public final class FileRowWriter implements ItemListener {

    public final int mode;
    public final String[] columns;
    public final MatrixCursor cursor;
    public final int nameIndex;
    public final int sizeIndex;
    public final int dateIndex;
    public final int dirIndex;

    @Override
    public void onEntry(String name, long size, long date, boolean isDir, String path) {
        // Cells at index -1, and columns that none of the four indexes point to, stay null.
        Object[] row = new Object[columns.length];
        if (nameIndex != -1)
            row[nameIndex] = name;
        if (sizeIndex != -1)
            row[sizeIndex] = size;
        if (dateIndex != -1)
            row[dateIndex] = date;
        if (dirIndex != -1)
            row[dirIndex] = isDir ? 1 : 0;
        cursor.addRow(row);
    }

    public FileRowWriter(String[] columns, int nameIndex, int sizeIndex, int dateIndex, int dirIndex, MatrixCursor cursor, int mode) {
        this.mode = mode;
        this.columns = columns;
        this.nameIndex = nameIndex;
        this.sizeIndex = sizeIndex;
        this.dateIndex = dateIndex;
        this.dirIndex = dirIndex;
        this.cursor = cursor;
    }
}
