/*
 * Implements the cloud operations against the Drive API. connect builds an authorized client from
 * the stored account. Each file operation first turns an id, or a slash path when the id is empty,
 * into a Drive file id through resolveFileId, and then issues blocking requests. Sign-in runs
 * through chooseAccount, which starts the account picker, and handleAuthResult, which passes the
 * picked account to AccountAuthTask for checking and later returns it as the token. connect must
 * run before any file call, because drive starts out null.
 */
package app.drive;

import errors.HttpErrorMapper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import accounts.CloudAccount;
import permissions.PermissionHelper;
import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.Utils;

/**
 * Drive implementation of CloudProvider. Calls report failure with null or -1 and leave the reason
 * in errorResId or errorMessage, which getErrorMessage reads. execute() blocks on the network.
 */
public final class DriveCloudProvider implements CloudProvider {

    /**
     * Null until connect runs; every request in this class is built from it.
     */
    public Drive drive;
    /**
     * Set from account.key in connect and returned by getRootId; path lookups in resolveFileId
     * start from the Drive alias root, not from this value.
     */
    public String rootFolderId;
    public String errorMessage;
    /**
     * Set by reportError and resolveFileId. A successful resolveFileId resets both error fields,
     * so an operation that resolves an id starts with a clean error state.
     */
    public int errorResId;

    public DriveCloudProvider() {
    }

    @Override
    public String getRootId() {
        return rootFolderId;
    }

    @Override
    public int getCapabilities() {
        // Only bit 2 is set, so supportsFeature(2) is true and supportsFeature of 1, 4 or 16 is
        // false.
        return 2;
    }

    @Override
    public int getOptions() {
        return 6;
    }

    @Override
    public boolean supportsFeature(int feature) {
        // The interface default requires every bit of feature to be present in getCapabilities();
        // e.g. 6 gives false because bit 4 is missing.
        return CloudProvider.super.supportsFeature(feature);
    }

    @Override
    public String getErrorMessage(Context ctx, boolean shortForm) {
        // A resource id set by reportError or resolveFileId wins over the raw exception text.
        if (errorResId != 0) return ctx.getString(errorResId);
        return errorMessage;
    }

    @Override
    public StorageQuota getStorageQuota(String path) {
        try {
            About about = drive.about().get().setFields("storageQuota").execute();
            if (about != null) {
                // A missing limit becomes -1 and a missing usage becomes 0.
                long quotaBytesTotal = about.getStorageQuota().getLimit() == null ? -1 : about.getStorageQuota().getLimit();
                long quotaBytesUsed = about.getStorageQuota().getUsage() == null ? 0 : about.getStorageQuota().getUsage();
                // Free space is limit minus usage, or -1 when no limit is known; e.g. limit 15000
                // and usage 4000 give StorageQuota(4000, 11000), while a null limit gives
                // StorageQuota(4000, -1).
                return new StorageQuota(quotaBytesUsed, quotaBytesTotal < 0 ? -1 : quotaBytesTotal - quotaBytesUsed);
            }
        } catch (Exception e) {
            reportError(e);
        }
        // Also reached when about is null, and then no error is recorded.
        return null;
    }

    @Override
    public int uploadFile(String path, String folderId, String name, FileInputStream stream, long size) {
        // An empty folderId is looked up by path. If that lookup fails, the
        // method returns -1 without sending an upload.
        if ((folderId = resolveFileId(folderId, path)) != null)
            try {
                File fileMetadata = new File();
                fileMetadata.setName(name);
                fileMetadata.setParents(Collections.singletonList(folderId));
                // No content type is given, and size is sent as the content length, so it should
                // match the bytes left in stream.
                InputStreamContent mediaContent = new InputStreamContent(null, stream);
                mediaContent.setLength(size);
                File file = drive.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                // Only the id field is requested, so success means the server returned an id for
                // the new file; anything else falls through to -1.
                if (file != null && file.getId() != null) return 0;
            } catch (Exception e) {
                reportError(e);
            }
        return -1;
    }

    @Override
    public MatrixCursor listFiles(String path, String fileId, String[] columns) {
        String folderId = resolveFileId(fileId, path);
        if (folderId == null) {
            return null;
        }
        // Matches the folder's direct children that are not in the trash.
        String query = String.format("'%s' in parents and trashed=false", folderId);
        Drive.Files.List request;
        MatrixCursor cursor = null;
        // Each position is -1 when the caller's projection lacks that column; that cell is then
        // skipped and stays null.
        int idPos = Utils.foundIndex(columns, "_id");
        int namePos = Utils.foundIndex(columns, "_name");
        int sizePos = Utils.foundIndex(columns, "_size");
        int modifiedPos = Utils.foundIndex(columns, "_last_mod");
        int dirPos = Utils.foundIndex(columns, "_dir");
        try {
            // Request a page of files
            request = drive.files().list()
                    .setQ(query)
                    .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType)");
            do {
                FileList result = request.execute();
                if (cursor == null) {
                    // The second argument is only an initial capacity; the cursor grows as rows
                    // are added.
                    cursor = new MatrixCursor(columns, result.size());
                }
                for (File item : result.getFiles()) {
                    Object[] row = new Object[columns.length];
                    if (idPos != -1)
                        row[idPos] = item.getId();
                    if (namePos != -1)
                        row[namePos] = item.getName();
                    if (sizePos != -1)
                        row[sizePos] = item.getSize();
                    if (modifiedPos != -1)
                        row[modifiedPos] = item.getModifiedTime() == null ? 0L : item.getModifiedTime().getValue();
                    if (dirPos != -1)
                        row[dirPos] = "application/vnd.google-apps.folder".equals(item.getMimeType()) ? 1 : 0;
                    cursor.addRow(row);
                }
                // A null or empty next token ends the loop, so every page of the folder is read
                // into the same cursor.
                request.setPageToken(result.getNextPageToken());
            } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        } catch (Exception e) {
            reportError(e);
            // A failure on any page drops the rows gathered so far and returns null instead of a
            // partial list.
            cursor = null;
        }
        return cursor;
    }

    @Override
    public MatrixCursor queryFile(String path, String fileId, String[] columns) {
        // Сначала разрешаем путь в реальный fileId, вдруг это не id
        if ((fileId = resolveFileId(fileId, path)) == null) {
            return null;
        }

        // Unlike listFiles, no _id cell is filled.
        int namePos = Utils.foundIndex(columns, "_name");
        int sizePos = Utils.foundIndex(columns, "_size");
        int dirPos = Utils.foundIndex(columns, "_dir");
        int modifiedPos = Utils.foundIndex(columns, "_last_mod");

        MatrixCursor cursor = null;
        try {
            // Only the four fields written into the row are fetched.
            File file = drive.files().get(fileId).setFields("name, size, modifiedTime, mimeType").execute();
            if (file != null) {
                cursor = new MatrixCursor(columns, 1);
                Object[] row = new Object[columns.length];
                if (namePos != -1)
                    row[namePos] = file.getName();
                if (sizePos != -1)
                    row[sizePos] = file.getSize() == null ? 0L : file.getSize();
                if (modifiedPos != -1)
                    row[modifiedPos] = file.getModifiedTime() == null ? 0L : file.getModifiedTime().getValue();
                if (dirPos != -1)
                    row[dirPos] = "application/vnd.google-apps.folder".equals(file.getMimeType()) ? 1 : 0;

                cursor.addRow(row);
            }
        } catch (Exception e) {
            reportError(e);
            cursor = null;
        }
        return cursor;
    }

    @Override
    public Cursor searchFiles(String path, String folderId, String[] columns, String criterion) {
        // The resolved id is not used afterwards: the query below has no parent condition, so
        // matches can come from anywhere in the drive, and this lookup only makes a missing folder
        // return null.
        if (resolveFileId(folderId, path) == null) {
            return null;
        }
        // quotes and backslashes must be escaped inside Drive query strings
        String escapedCriterion = String.valueOf(criterion).replace("\\", "\\\\").replace("'", "\\'");
        // e.g. the criterion O'Neil gives name contains 'O\'Neil'; String.valueOf turns a null
        // criterion into the text null.
        String query = String.format("name contains '%s'", escapedCriterion);
        query = query + " and trashed=false";
        Drive.Files.List request;
        MatrixCursor cursor = null;
        int idPos = Utils.foundIndex(columns, "_id");
        int namePos = Utils.foundIndex(columns, "_name");
        int sizePos = Utils.foundIndex(columns, "_size");
        int modifiedPos = Utils.foundIndex(columns, "_last_mod");
        int dirPos = Utils.foundIndex(columns, "_dir");
        try {
            // Request a page of files
            request = drive.files().list().setQ(query);
            request.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType)");
            do {
                FileList result = request.execute();
                if (cursor == null)
                    cursor = new MatrixCursor(columns, result.size());
                for (File item : result.getFiles()) {
                    Object[] row = new Object[columns.length];
                    if (idPos != -1)
                        row[idPos] = item.getId();
                    if (namePos != -1)
                        row[namePos] = item.getName();
                    if (sizePos != -1)
                        row[sizePos] = item.getSize();
                    if (modifiedPos != -1)
                        row[modifiedPos] = item.getModifiedTime() == null ? 0L : item.getModifiedTime().getValue();
                    if (dirPos != -1)
                        row[dirPos] = "application/vnd.google-apps.folder".equals(item.getMimeType()) ? 1 : 0;
                    cursor.addRow(row);
                }
                request.setPageToken(result.getNextPageToken());
            } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        } catch (Exception e) {
            reportError(e);
            cursor = null;
        }
        return cursor;
    }

    @Override
    public InputStream downloadFile(String path, String fileId) {
        if ((fileId = resolveFileId(fileId, path)) == null) {
            return null;
        }
        try {
            // Fetches the file body as media; the caller gets the open stream and is responsible
            // for closing it.
            return drive.files().get(fileId).executeMediaAsInputStream();
        } catch (Exception e) {
            reportError(e);
        }
        return null;
    }

    @Override
    public InputStream openThumbnail(String path, String fileId) {
        // Unlike the other calls, there is no path lookup here, so a null id returns null and
        // leaves the error fields untouched.
        if (fileId == null) return null;
        try {
            File file = drive.files().get(fileId).setFields("thumbnailLink").execute();
            String link = file.getThumbnailLink();
            if (link == null)return null;
            // The link is fetched through the client's own request factory, so the same credential
            // is applied to the request.
            return drive.getRequestFactory().buildGetRequest(new GenericUrl(link)).execute().getContent();
        } catch (Exception e) {
            reportError(e);
            return null;
        }
    }

    @Override
    public int deleteFile(String path, String fileId) {
        if ((fileId = resolveFileId(fileId, path)) == null) {
            return -1;
        }
        try {
            // Drive's delete removes the file permanently instead of moving it to the trash.
            drive.files().delete(fileId).execute();
            return 0;
        } catch (Exception e) {
            reportError(e);
            return -1;
        }
    }

    @Override
    public int renameFile(String path, String fileId, String newName) {
        if ((fileId = resolveFileId(fileId, path)) == null) {
            return -1;
        }
        try {
            // The metadata carries only the new name, so no other property changes.
            File fileMetadata = new File();
            fileMetadata.setName(newName);
            File updated = drive.files().update(fileId, fileMetadata)
                    .setFields("id, name")
                    .execute();
            if (updated != null && updated.getId() != null)
                return 0;
        } catch (Exception e) {
            reportError(e);
        }
        return -1;
    }

    @Override
    public int createFolder(String path, String folderId, String newName) {
        if ((folderId = resolveFileId(folderId, path)) == null) {
            return -1;
        }
        try {
            File fileMetadata = new File();
            fileMetadata.setName(newName);
            // The folder MIME type makes Drive create a folder rather than an empty file.
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            fileMetadata.setParents(Collections.singletonList(folderId));
            // No field mask is set, so any non-null reply counts as success.
            File folder = drive.files().create(fileMetadata)
                    .execute();
            if (folder != null)
                return 0;
        } catch (Exception e) {
            reportError(e);
        }
        return -1;
    }

    @Override
    public int copyFile(String oldPath, String oldFileId, String newParentPath, String newParentFolderId) {
        // As in the other calls, empty ids are looked up by their paths,
        // here oldPath and newParentPath.
        if ((oldFileId = resolveFileId(oldFileId, oldPath)) == null) {
            return -1;
        }
        if ((newParentFolderId = resolveFileId(newParentFolderId, newParentPath)) == null) {
            return -1;
        }
        try {
            File copy = new File();
            // The copy takes its name from oldPath through Utils.getFileName.
            copy.setName(Utils.getFileName(oldPath));
            copy.setParents(Collections.singletonList(newParentFolderId));
            // Drive creates a new file with its own id; the source keeps its place.
            copy = drive.files().copy(oldFileId, copy)
                    .setFields("id, name, parents")
                    .execute();
            if (copy != null && copy.getId() != null)
                return 0;
        } catch (Exception e) {
            reportError(e);
        }
        return -1;
    }

    @Override
    public int moveFile(String oldPath, String oldFileId, String newParentPath, String newParentFolderId) {
        if ((oldFileId = resolveFileId(oldFileId, oldPath)) == null) {
            return -1;
        }
        if ((newParentFolderId = resolveFileId(newParentFolderId, newParentPath)) == null) {
            return -1;
        }
        try {
            File file = drive.files().get(oldFileId)
                    .setFields("parents")
                    .execute();
            if (file == null)
                return -1;
            // Collects the current parent ids into a comma list; e.g. parents A and B give "A,B,".
            // All of them are removed, so the file ends up only in the new folder.
            StringBuilder previousParents = new StringBuilder();
            for (String parent : file.getParents()) {
                previousParents.append(parent).append(',');
            }
            // Move the file to the new folder
            file = drive.files().update(oldFileId, null)
                    .setAddParents(newParentFolderId)
                    .setRemoveParents(previousParents.toString())
                    .setFields("id, parents")
                    .execute();
            // Success requires an id in the reply; the returned parents are not checked.
            if (file != null && file.getId() != null)
                return 0;
        } catch (Exception e) {
            reportError(e);
        }
        return -1;

    }

    @Override
    public void connect(Context context, CloudAccount account) {
        // account.key becomes the root folder id and account.password the account name. No request
        // is sent here, so auth errors first appear on a later call.
        this.rootFolderId = account.key;
        // Uses the full DRIVE scope, the same scope AccountAuthTask checks and chooseAccount
        // requests.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccountName(account.password);
        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName("ZArchiver Cloud")
                .build();
    }

    /**
     * Always keeps the raw message, and picks a resource for auth failures and HTTP status errors;
     * any other exception clears errorResId, so getErrorMessage falls back to the message.
     * GoogleJsonResponseException is a subclass of HttpResponseException, so both status branches
     * map the code the same way.
     */
    public void reportError(Exception e) {
        errorMessage = e.getMessage();
        if (e instanceof GoogleAuthIOException) {
            // string resource for an authentication error
            errorResId = R.string.error_authentication;
        } else if (e instanceof GoogleJsonResponseException) {
            errorResId = HttpErrorMapper.errorResForStatus(((GoogleJsonResponseException) e).getStatusCode());
        } else if (e instanceof HttpResponseException) {
            errorResId = HttpErrorMapper.errorResForStatus(((HttpResponseException) e).getStatusCode());
        } else
            errorResId = 0;
    }

    /**
     * Returns fileId unchanged when it is not empty. Otherwise it walks the normalized path from
     * the Drive root alias one segment at a time, querying each name inside the current parent and
     * taking the first match, so with duplicate names the first listed wins. E.g. /Docs/a.txt
     * looks up Docs under root, then a.txt under the id of Docs.
     */
    public String resolveFileId(String fileId, String path) {
        if (fileId == null || fileId.isEmpty()) {
            path = Utils.getNormalPath(path, false);
            try {
                String[] parts = Utils.split(path, "/");
                fileId = "root";
                for (String part : parts) {
                    // quotes and backslashes must be escaped inside Drive query strings
                    String escapedPart = part.replace("\\", "\\\\").replace("'", "\\'");
                    // e.g. parent root and the part it's give 'root' in parents and name =
                    // 'it\'s'.
                    String query = String.format("'%s' in parents and name = '%s'", fileId, escapedPart);
                    query = query + " and trashed=false";

                    FileList result = drive.files().list()
                            .setQ(query)
                            .setFields("files(id)")
                            .execute();

                    List<File> files = result.getFiles();
                    if (files.isEmpty()) {
                        // A missing segment stops the walk with null, which below sets the
                        // file-not-found resource.
                        fileId = null;
                        break;
                    }
                    fileId = files.get(0).getId();
                }
            } catch (Exception e) {
                fileId = null;
                reportError(e);
                // Returns at once so the error recorded by reportError is not overwritten below.
                return null;
            }
        }
        // string resource for a path that was not found
        errorResId = fileId == null ? R.string.error_file_not_found : 0;
        // Cleared in both outcomes, so only the resource text shows for not-found and nothing
        // stale remains on success.
        errorMessage = null;
        return fileId;
    }

    @Override
    public void chooseAccount(Activity activity, String accountName) {
        // Only on API levels 23 through 25 is GET_ACCOUNTS checked at run time; when the check is
        // nonzero, it is requested and this call ends without showing the picker, so it has to be
        // called again after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && PermissionHelper.checkPermission(activity) != 0) {
            PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS});
        } else {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE));
            try {
                // The picker answers under REQUEST_LOGIN, the same code AccountAuthTask uses.
                activity.startActivityForResult(credential.newChooseAccountIntent(), PluginActivity.REQUEST_LOGIN);
            } catch (ActivityNotFoundException ex) {
                // Если нет сервисов гугла или ошибка с ними, будет такое
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                int code = availability.isGooglePlayServicesAvailable(activity, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                availability.showErrorDialogFragment(activity, code == 18 || (code == 1 && GoogleApiAvailability.isPlayServicesPossiblyUpdating(activity)) ? 18 : code, 100, null);
            }
        }
    }

    @Override
    public Intent handleAuthResult(int resultCode, Activity activity, Intent data) {
        // A null intent, or one without authAccount, yields null.
        if (data == null)
            return null;
        String accountName = data.getStringExtra("authAccount");
        if (accountName == null)
            return null;
        // First pass, straight from the picker: the account is not yet checked, so AccountAuthTask
        // verifies it and comes back with checkOk set.
        if (data.getStringExtra("checkOk") == null) {
            AccountAuthTask authTask = new AccountAuthTask();
            authTask.activityRef = new WeakReference<>(activity);
            authTask.accountName = accountName;
            // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
            // executor.
            authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // the account is checked in the background; the task reports the result to the activity
            return new Intent();
        } else {
            // checkOk status passed
            Intent result = new Intent();
            // The account name itself is returned as the token.
            result.putExtra("token", accountName);
            return result;
        }
    }
}
