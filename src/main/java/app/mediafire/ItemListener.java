/*
 * Callback receiving one entry's key, size, creation time, folder flag and name.
 */
package app.mediafire;

public interface ItemListener {
    void onEntry(final String quickKey, final long size, final long created, final boolean isFolder, final String name);
}
