package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.FileInputStream;
import java.io.InputStream;

import accounts.CloudAccount;

/**
 * Базовый класс для облачного провайдера
 */
public interface CloudProvider {

    // Checks whether the given feature is supported: getCapabilities() bits 1 server URL row,
    // 2 sign-in/token row, 4 user/password rows, 16 token plus user/password
    default boolean supportsFeature(int featureType) {
        return (getCapabilities() & featureType) == featureType;
    }

    int getOptions();

    // Sets up the client for the given account
    void connect(Context ctx, CloudAccount cloudAccount) throws AuthRequiredException;

    // Returns the message of the last error
    String getErrorMessage(Context ctx, boolean shortForm);

    // Работа с аккаунтами. требуется для запуска активити с получением данных об аккаунтах
    void chooseAccount(Activity activity, String accountName);

    // Returns used and free space
    StorageQuota getStorageQuota(String path);

    /**
     * The Drive provider returns the folder id stored by connect, or null before connect.
     */
    String getRootId();

    int getCapabilities();

    /**
     * Lists the files of a folder.
     *
     * @param projection Columns of the returned cursor
     * @return MatrixCursor with list of files. Returns null in case of any error
     */
    MatrixCursor listFiles(String path, String folderId, String[] projection);

    /**
     * Returns one row describing a single file, or null on any error.
     */
    MatrixCursor queryFile(String path, String fileId, String[] projection);

    /**
     * Search for files by name
     *
     * @param criterion Text contained in the file name
     */
    Cursor searchFiles(String path, String folderId, String[] projection, String criterion);

    /**
     * Opens the content of a file for download
     */
    InputStream downloadFile(String path, String fileId);

    /**
     * Download thumbnail for specified file
     */
    InputStream openThumbnail(String path, String fileId);

    /**
     * Upload file to specified folder
     *
     * @param name         New file name
     * @param is           Stream with file content
     * @return 0 if no error
     */
    int uploadFile(String path, String folderId, String name, FileInputStream is, long fileSize);

    /**
     * Delete file/folder from server
     *
     * @return 0 if no error
     */
    int deleteFile(String path, String fileId);

    /**
     * Rename a file/folder
     *
     * @return 0 if no error
     */
    int renameFile(String path, String fileId, String newName);

    /**
     * Create a new directory
     *
     * @return 0 if no error
     */
    int createFolder(String path, String folderId, String newName);

    /**
     * Copy file to folder
     * @param oldPath
     * @param oldFileId
     * @param newParentPath
     * @param newParentFolderId
     * @return 0 if no error
     */
    int copyFile(String oldPath, String oldFileId, String newParentPath, String newParentFolderId);

    /**
     * Move file to folder
     * @param oldPath
     * @param oldFileId
     * @param newParentPath
     * @param newParentFolderId
     * @return 0 if no error
     */
    int moveFile(String oldPath, String oldFileId, String newParentPath, String newParentFolderId);


    /**
     * In the Drive provider this returns null when no account came back. It returns an empty
     * intent while the check runs, and an intent holding the token once the account is confirmed.
     */
    Intent handleAuthResult(int resultCode, Activity activity, Intent data);
}
