/*
 * Backs the cloud file plugin with the Dropbox API v2 SDK. setAuth builds a DbxClientV2 from the
 * profile, and every file operation then calls through that client. Listing, info and search
 * results are copied into a MatrixCursor whose columns follow the caller's projection; only the
 * requested ones among _name, _size, _dir, _last_mod and _path are filled. Operations that return
 * an int give 0 on success and -1 on failure, and failures store a readable message in mError for
 * error() to hand back. Sign-in opens OAuthActivity with an implicit-grant authorize URL and reads
 * the token back from the result intent.
 */
package ru.dornezo.zarchivercloud.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.SearchErrorException;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.users.IndividualSpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.InputStream;

import ru.dornezo.zarchivercloud.DebugLog;
import ru.dornezo.zarchivercloud.FSPlugin;
import ru.dornezo.zarchivercloud.OAuthActivity;
import ru.dornezo.zarchivercloud.Profiles;
import ru.dornezo.zarchivercloud.Utils;

public class Dropbox implements IProtocol, FSPlugin {
    /**
     * Client id that startAuth puts into the authorize URL.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Format string that startAuth fills with the response type, the client id and the URL-encoded
     * redirect URI, in that order.
     */
    private static final String AUTH_URL = "https://www.dropbox.com/oauth2/authorize?response_type=%s&client_id=%s&redirect_uri=%s";
    /**
     * Created by setAuth. Every remote call dereferences it, so setAuth has to run before any file
     * operation.
     */
    private DbxClientV2 mDbxClient;
    /**
     * Last failure message, returned as-is by error(). Operations that start by setting it to null
     * leave a value here only from their own failure.
     */
    private String mError;

    public Dropbox() {

    }

    @Override
    public void setAuth(Context context, Profiles.Profile profile) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/zarchivercloud").build();
        mDbxClient = new DbxClientV2(config, profile.mPwd);
    }

    @Override
    public Cursor list(String src, String selectionClause, String[] projection) {
        // Dropbox names the root folder with an empty path and any other folder with a leading
        // slash, so the slash is added only when the normalized path is non-empty.
        src = Utils.getNormalPath(src);
        if (!src.isEmpty())
            src = "/" + src;
        MatrixCursor cursor = null;
        // Each index is that column's position in projection, or -1 when the caller did not ask
        // for it. Rows fill only the requested columns and leave the others null.
        int iName = Utils.foundIndex(projection, "_name");
        int iSize = Utils.foundIndex(projection, "_size");
        int iDir = Utils.foundIndex(projection, "_dir");
        int iLm = Utils.foundIndex(projection, "_last_mod");
        try {
            // listFolder returns the first page. The loop copies each page, then passes
            // getCursor() to listFolderContinue until getHasMore() is false.
            ListFolderResult result = mDbxClient.files().listFolder(src);
            while (true) {
                // The cursor is made once, using the first page's size as an initial capacity;
                // later pages just grow it.
                if (cursor == null)
                    cursor = new MatrixCursor(projection, result.getEntries().size());
                // Entries that are neither files nor folders, such as deleted entries, add no row.
                for (Metadata entry : result.getEntries()) {
                    if (entry instanceof FileMetadata) {
                        FileMetadata fileMetadata = (FileMetadata) entry;
                        Object[] data = new Object[projection.length];
                        if (iName != -1)
                            data[iName] = fileMetadata.getName();
                        if (iSize != -1)
                            data[iSize] = fileMetadata.getSize();
                        if (iLm != -1)
                            data[iLm] = fileMetadata.getClientModified().getTime();
                        if (iDir != -1)
                            data[iDir] = 0;
                        cursor.addRow(data);
                    } else if (entry instanceof FolderMetadata) {
                        FolderMetadata folderMetadata = (FolderMetadata) entry;
                        Object[] data = new Object[projection.length];
                        if (iName != -1)
                            data[iName] = folderMetadata.getName();
                        if (iSize != -1)
                            data[iSize] = 0;
                        if (iLm != -1)
                            data[iLm] = 0;
                        if (iDir != -1)
                            data[iDir] = 1;
                        cursor.addRow(data);
                    }
                }
                if (!result.getHasMore())
                    break;

                result = mDbxClient.files().listFolderContinue(result.getCursor());
            }
            return cursor;
        } catch (ListFolderErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
            return null;
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getLocalizedMessage();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            mError = e.getMessage();
            return null;
        }
    }

    @Override
    public Cursor finfo(String src, String selectionClause, String[] projection) {
        int iName = Utils.foundIndex(projection, "_name");
        int iSize = Utils.foundIndex(projection, "_size");
        int iDir = Utils.foundIndex(projection, "_dir");
        int iLm = Utils.foundIndex(projection, "_last_mod");
        mError = null;
        try {
            // One metadata call yields exactly one row. Anything that is not a FileMetadata is
            // reported as a folder with size and time 0.
            Metadata metadata = mDbxClient.files().getMetadata("/" + Utils.getNormalPath(src, true));
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                Object[] data = new Object[projection.length];
                if (iName != -1)
                    data[iName] = fileMetadata.getName();
                if (iSize != -1)
                    data[iSize] = fileMetadata.getSize();
                if (iLm != -1)
                    data[iLm] = fileMetadata.getClientModified().getTime();
                if (iDir != -1)
                    data[iDir] = 0;
                cursor.addRow(data);
            } else {
                Object[] data = new Object[projection.length];
                if (iName != -1)
                    data[iName] = metadata.getName();
                if (iSize != -1)
                    data[iSize] = 0;
                if (iLm != -1)
                    data[iLm] = 0;
                if (iDir != -1)
                    data[iDir] = 1;
                cursor.addRow(data);
            }
            return cursor;
        } catch (DeleteErrorException e) {
            DebugLog.e(e);
            mError = e.getLocalizedMessage();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        // When a DbxException is caught, the method falls through to here with mError set.
        return null;
    }

    @Override
    public InputStream open(String src, String mode) {
        mError = null;
        try {
            // Returns the body stream of the download request for the caller to read and close;
            // the mode argument is not consulted.
            return mDbxClient.files().download("/" + Utils.getNormalPath(src, true)).getInputStream();
        } catch (DownloadErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getLocalizedMessage();
        }
        return null;
    }

    @Override
    public InputStream thumbnail(String src, String sizeHint) {
        try {
            // Fetches the thumbnail with the SDK's default options and ignores sizeHint. A failure
            // is only logged, so mError keeps its previous value and null is returned.
            return mDbxClient.files().getThumbnail("/" + Utils.getNormalPath(src, true)).getInputStream();
        } catch (DbxException e) {
            DebugLog.e(e);
        }
        return null;
    }

    @Override
    public int delete(String src, String selectionClause) {
        mError = null;
        try {
            // deleteV2 removes the item at the path. Success returns 0; any DbxException returns
            // -1 with mError set.
            mDbxClient.files().deleteV2("/" + Utils.getNormalPath(src, true));
            return 0;
        } catch (DeleteErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return -1;
    }

    @Override
    public int copy(String src, String selectionClause, String dest, String mimeType) {
        mError = null;
        try {
            // The target is the normalized dest folder followed by the source's own file name, so
            // the copy keeps its name inside dest.
            mDbxClient.files().copyV2("/" + Utils.getNormalPath(src, true),
                    "/" + Utils.getNormalPath(dest) + Utils.getFileName(src));
            return 0;
        } catch (RelocationErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return -1;
    }

    @Override
    public int move(String src, String selectionClause, String dest, String mimeType) {
        DebugLog.e("qqq", "move " + src + " to " + dest);
        mError = null;
        try {
            // Builds its paths the same way as copy, but the server removes the source once it is
            // moved.
            mDbxClient.files().moveV2("/" + Utils.getNormalPath(src, true),
                    "/" + Utils.getNormalPath(dest) + Utils.getFileName(src));
            return 0;
        } catch (RelocationErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return -1;
    }

    @Override
    public int rename(String src, String selectionClause, String name) {
        mError = null;
        try {
            // A rename is a move inside the same folder: the target is the normalized parent of
            // src followed by the new name.
            mDbxClient.files().moveV2("/" + Utils.getNormalPath(src, true),
                    "/" + Utils.getNormalPath((Utils.getFileParent(src))) + name);
            return 0;
        } catch (RelocationErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return -1;
    }

    @Override
    public int mkdir(String src, String selectionClause, String name) {
        mError = null;
        try {
            // src is the parent folder and name the new folder's name, joined by direct
            // concatenation after normalizing src.
            mDbxClient.files().createFolderV2("/" + Utils.getNormalPath(src) + name);
            return 0;
        } catch (CreateFolderErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return -1;
    }

    @Override
    public int put(String dest, String mimeType, String displayName, InputStream iStream, long size) {
        mError = null;

        try {
            // uploadAndFinish reads size bytes from iStream and commits them as a file at the dest
            // folder plus displayName.
            mDbxClient.files().upload("/" + Utils.getNormalPath(dest) + displayName).uploadAndFinish(iStream, size);
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
            return -1;
        } catch (Exception e) {
            DebugLog.e(e);
            mError = e.getMessage();
            return -1;
        }
        return 0;
    }

    @Override
    public DiskInfo quota(String src, String selectionClause) {
        mError = null;
        try {
            // The allocation is a union type: getIndividualValue throws when the allocation is not
            // individual, and the generic catch records that and returns null.
            SpaceUsage usage = mDbxClient.users().getSpaceUsage();
            IndividualSpaceAllocation allocation = usage.getAllocation().getIndividualValue();
            // The DiskInfo receives the used bytes and the allocated bytes as its two constructor
            // arguments.
            return new DiskInfo(usage.getUsed(), allocation.getAllocated());
        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getMessage();
        } catch (Exception e) {
            DebugLog.e(e);
            mError = e.getMessage();
        }
        return null;
    }

    @Override
    public Cursor search(String src, String selectionClause, String[] projection, String query) {
        // Uses the same root handling as list: an empty path searches from the root, otherwise a
        // leading slash is added.
        src = Utils.getNormalPath(src);
        if (!src.isEmpty())
            src = "/" + src;
        MatrixCursor cursor;
        int iName = Utils.foundIndex(projection, "_name");
        int iSize = Utils.foundIndex(projection, "_size");
        int iDir = Utils.foundIndex(projection, "_dir");
        int iLm = Utils.foundIndex(projection, "_last_mod");
        // _path is filled only here, with the parent folder of each match's display path.
        int iPath = Utils.foundIndex(projection, "_path");


        try {
            // The rows come from the matches of this single response.
            SearchResult result = mDbxClient.files().search(src, query);
            cursor = new MatrixCursor(projection, result.getMatches().size());
            // Matches whose metadata is neither a file nor a folder add no row.
            for (SearchMatch match : result.getMatches()) {
                Metadata entry = match.getMetadata();
                if (entry instanceof FileMetadata) {
                    FileMetadata fileMetadata = (FileMetadata) entry;
                    Object[] data = new Object[projection.length];
                    if (iName != -1)
                        data[iName] = fileMetadata.getName();
                    if (iSize != -1)
                        data[iSize] = fileMetadata.getSize();
                    if (iLm != -1)
                        data[iLm] = fileMetadata.getClientModified().getTime();
                    if (iDir != -1)
                        data[iDir] = 0;
                    if (iPath != -1)
                        data[iPath] = Utils.getFileParent(fileMetadata.getPathDisplay());
                    cursor.addRow(data);
                } else if (entry instanceof FolderMetadata) {
                    FolderMetadata folderMetadata = (FolderMetadata) entry;
                    Object[] data = new Object[projection.length];
                    if (iName != -1)
                        data[iName] = folderMetadata.getName();
                    if (iSize != -1)
                        data[iSize] = 0;
                    if (iLm != -1)
                        data[iLm] = 0;
                    if (iDir != -1)
                        data[iDir] = 1;
                    if (iPath != -1)
                        data[iPath] = Utils.getFileParent(folderMetadata.getPathDisplay());
                    cursor.addRow(data);
                }
            }
            return cursor;
        } catch (SearchErrorException e) {
            DebugLog.e(e);
            mError = e.getUserMessage().getText();

        } catch (DbxException e) {
            DebugLog.e(e);
            mError = e.getLocalizedMessage();
        } catch (Exception e) {
            e.printStackTrace();
            mError = e.getMessage();
        }
        return null;
    }

    @Override
    public String error(Context context, boolean clear) {
        return mError;
    }

    @Override
    public int getProtocol() {
        return PROTOCOL_DROPBOX;
    }

    @Override
    public void startAuth(final Activity activity) {
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra("title", "Dropbox");
        intent.putExtra("url", String.format(AUTH_URL, "token", APP_KEY, Uri.encode("http://localhost")));
        activity.startActivityForResult(intent, 100);
    }

    @Override
    public int getLoginType() {
        // Token login: setAuth later reads the token from the profile's mPwd field.
        return LOGIN_TYPE_TOKEN;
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
