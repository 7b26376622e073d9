/*
 * Adapts MailRuCloud to the backend contract; the network work happens in that library, and this
 * class only shapes its results. Listing, info and search pass an anonymous FileHandler whose
 * file() callback adds a row per reported item to a MatrixCursor laid out by the projection. Calls
 * that return a status store it in mError, where 0 means success and error() turns other codes
 * into text. Until setAuth creates mCloud, methods return null or -2 without touching mError.
 */
package ru.dornezo.zarchivercloud.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.InputStream;

import ru.dornezo.zarchivercloud.FSPlugin;
import ru.dornezo.zarchivercloud.MailRuActivity;
import ru.dornezo.zarchivercloud.Profiles;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.Utils;
import ru.dornezo.zarchivercloud.lib.MailRuCloud;

public class MailRu implements IProtocol, FSPlugin {
    /**
     * Built by setAuth and null until then.
     */
    private MailRuCloud mCloud;
    /**
     * Status of the last library call that returned one. 0 is success, and error() maps other
     * codes to a message.
     */
    private int mError;

    @Override
    public void setAuth(Context context, Profiles.Profile profile) {
        // mPwd is the only credential handed to the library.
        mCloud = new MailRuCloud(profile.mPwd);
    }

    @Override
    public int getProtocol() {
        return PROTOCOL_MAILRU;
    }

    @Override
    public int getLoginType() {
        return LOGIN_TYPE_TOKEN;
    }

    @Override
    public Cursor list(String src, String selectionClause, String[] projection) {
        // With no client there is nothing to ask, so null is returned and mError keeps its old
        // value.
        if (mCloud == null)
            return null;
        final int iName = Utils.foundIndex(projection, "_name");
        final int iSize = Utils.foundIndex(projection, "_size");
        final int iDir = Utils.foundIndex(projection, "_dir");
        final int iDate = Utils.foundIndex(projection, "_last_mod");
        // No capacity hint is given, since the number of entries is unknown before the callbacks
        // run.
        final MatrixCursor cursor = new MatrixCursor(projection);
        // The callback writes only the requested columns, setting _dir to 1 for folders and 0 for
        // files.
        mError = mCloud.list(src, new MailRuCloud.FileHandler() {
            @Override
            public void file(String name, long size, long mtime, boolean isDir, String path) {
                Object[] data = new Object[projection.length];
                if (iName != -1)
                    data[iName] = name;
                if (iSize != -1)
                    data[iSize] = size;
                if (iDate != -1)
                    data[iDate] = mtime;
                if (iDir != -1)
                    data[iDir] = (isDir ? 1 : 0);
                cursor.addRow(data);
            }
        });
        // A nonzero status discards any rows already added and leaves the code for error().
        if (mError != 0)
            return null;
        return cursor;
    }

    @Override
    public Cursor finfo(String src, String selectionClause, String[] projection) {
        if (mCloud == null)
            return null;
        final int iName = Utils.foundIndex(projection, "_name");
        final int iSize = Utils.foundIndex(projection, "_size");
        final int iDir = Utils.foundIndex(projection, "_dir");
        final int iDate = Utils.foundIndex(projection, "_last_mod");
        // Capacity 1, since a single item is expected; rows arrive through the same callback shape
        // as in list.
        final MatrixCursor cursor = new MatrixCursor(projection, 1);
        mError = mCloud.getFileInfo(src, new MailRuCloud.FileHandler() {
            @Override
            public void file(String name, long size, long mtime, boolean isDir, String path) {
                Object[] data = new Object[projection.length];
                if (iName != -1)
                    data[iName] = name;
                if (iSize != -1)
                    data[iSize] = size;
                if (iDate != -1)
                    data[iDate] = mtime;
                if (iDir != -1)
                    data[iDir] = (isDir ? 1 : 0);
                cursor.addRow(data);
            }
        });
        if (mError != 0)
            return null;
        return cursor;
    }

    @Override
    public Cursor search(String src, String selectionClause, String[] projection, String query) {
        if (mCloud == null)
            return null;
        final int iName = Utils.foundIndex(projection, "_name");
        final int iSize = Utils.foundIndex(projection, "_size");
        final int iDir = Utils.foundIndex(projection, "_dir");
        final int iDate = Utils.foundIndex(projection, "_last_mod");
        final int iPath = Utils.foundIndex(projection, "_path");

        final MatrixCursor cursor = new MatrixCursor(projection);
        mError = mCloud.find(src, query, new MailRuCloud.FileHandler() {
            @Override
            public void file(String name, long size, long mtime, boolean isDir, String path) {
                Object[] data = new Object[projection.length];
                if (iName != -1)
                    data[iName] = name;
                if (iSize != -1)
                    data[iSize] = size;
                if (iDate != -1)
                    data[iDate] = mtime;
                if (iDir != -1)
                    data[iDir] = (isDir ? 1 : 0);
                // Each match's parent path goes into _path, so a result can be placed relative to
                // where it was found.
                if (iPath != -1)
                    data[iPath] = Utils.getFileParent(path);
                cursor.addRow(data);
            }
        });
        if (mError != 0)
            return null;
        return cursor;
    }

    @Override
    public InputStream open(String src, String mode) {
        if (mCloud == null)
            return null;
        // No status is recorded here, so error() still reflects the previous call; mode is not
        // used.
        return mCloud.download(src);
    }

    @Override
    public InputStream thumbnail(String src, String sizeHint) {
        if (mCloud == null)
            return null;
        // sizeHint is not passed on, and no status is recorded.
        return mCloud.thumbnails(src);
    }

    @Override
    public int delete(String src, String selectionClause) {
        // -2 marks a missing client and is returned without being stored. Otherwise the library's
        // status is both stored and returned, and 0 means success.
        if (mCloud == null)
            return -2;
        mError = mCloud.remove(src);
        return mError;
    }

    @Override
    public int copy(String src, String selectionClause, String dst, String mimeType) {
        if (mCloud == null)
            return -2;
        mError = mCloud.copy(src, dst);
        return mError;
    }

    @Override
    public int move(String src, String selectionClause, String dst, String mimeType) {
        if (mCloud == null)
            return -2;
        mError = mCloud.move(src, dst);
        return mError;
    }

    @Override
    public int rename(String src, String selectionClause, String name) {
        if (mCloud == null)
            return -2;
        mError = mCloud.rename(src, name);
        return mError;
    }

    @Override
    public int mkdir(String src, String selectionClause, String name) {
        if (mCloud == null)
            return -2;
        // The new folder's path is src and name joined with '/', e.g. src /docs and name new give
        // /docs/new.
        mError = mCloud.mkdir(src + '/' + name);
        return mError;
    }

    @Override
    public int put(String dest, String mimeType, String displayName, InputStream iStream, long size) {
        if (mCloud == null)
            return -2;
        // The upload target is joined the same way, e.g. dest /docs and displayName a.zip give
        // /docs/a.zip; size is passed along with the stream.
        mError = mCloud.upload(dest + '/' + displayName, iStream, size);
        return mError;
    }

    @Override
    public DiskInfo quota(String src, String selectionClause) {
        if (mCloud == null)
            return null;

        // Starts at zero and is filled by the callback, which derives free space: total 8000 and
        // used 3000 give free 5000. With status 0 and no callback, the zeros are returned.
        final DiskInfo info = new DiskInfo(0, 0);
        mError = mCloud.quota(new MailRuCloud.QuotaHandler() {
            @Override
            public void quota(long total, long used) {
                info.free = (total - used);
                info.used = used;
            }
        });
        if (mError != 0)
            return null;
        return info;
    }

    @Override
    public String error(Context context, boolean clear) {
        // 0 means no error and gives null. 401, 404 and 507 map to localized strings, and -1 to a
        // fixed text. Any other code is shown raw, e.g. 500 becomes "Error 500".
        // With clear set, the status goes back to 0 once read.
        int status = mError;
        if (clear)
            mError = 0;
        switch (status) {
            case -1:
                return "Unknown error";
            case 0:
                return null;
            case 401:
                return context.getString(R.string.error_authentication);
            case 404:
                return context.getString(R.string.error_not_found);
            case 507:
                return context.getString(R.string.error_insufficient_storage);
        }
        return "Error " + status;
    }

    @Override
    public void startAuth(Activity activity) {
        // Sign-in runs in MailRuActivity, and its result arrives in the calling activity under
        // request code 100.
        Intent intent = new Intent(activity, MailRuActivity.class);
        intent.putExtra("title", "Mail.ru Cloud");
        activity.startActivityForResult(intent, 100);
    }

    @Override
    public boolean onAuthResult(Context context, Intent data) {
        String token = data.getStringExtra("token");
        if (token == null)
            return false;
        data.putExtra("token", token);
        return true;
    }
}
