/*
 * Defines the contract each cloud storage backend follows: report an id and login type, receive
 * credentials through setAuth, then serve file operations by path. Listings come back as
 * projection-shaped Cursors, file contents as InputStreams and changes as int status codes, with
 * error() turning the last failure into text. startAuth and onAuthResult split sign-in into
 * launching an activity and checking its result intent.
 */
package ru.dornezo.zarchivercloud.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.InputStream;

import ru.dornezo.zarchivercloud.Profiles;

public interface IProtocol {
    int PROTOCOL_WEBDAV = 0;
    int PROTOCOL_YANDEX_DISK = 1;
    int PROTOCOL_BOX = 2;
    int PROTOCOL_DROPBOX = 3;
    int PROTOCOL_MAILRU = 4;
    int PROTOCOL_4SHARED = 5;

    int LOGIN_TYPE_PASSWORD = 0;
    int LOGIN_TYPE_TOKEN = 1;

    /**
     * Storage figures returned by quota. Its constructor is package-private, so only classes in
     * this package create one.
     */
    class DiskInfo {
        public long used;
        public long free;

        DiskInfo(long used, long free) {
            this.used = used;
            this.free = free;
        }
    }

    int getProtocol();

    int getLoginType();

    void setAuth(Context context, Profiles.Profile profile);

    Cursor list(String src, String selectionClause, String[] projection);

    Cursor finfo(String src, String selectionClause, String[] projection);

    InputStream open(String src, String mode);

    InputStream thumbnail(String src, String sizeHint);

    int delete(String src, String selectionClause);

    int copy(String src, String selectionClause, String dst, String mimeType);

    int move(String src, String selectionClause, String dst, String mimeType);

    int rename(String src, String selectionClause, String name);

    int mkdir(String src, String selectionClause, String name);

    int put(String dest, String mimeType, String displayName, InputStream iStream, long size);

    DiskInfo quota(String src, String selectionClause);

    Cursor search(String src, String selectionClause, String[] projection, String query);

    String error(Context context, boolean clear);

    void startAuth(Activity activity);

    boolean onAuthResult(Context context, Intent data);
}
