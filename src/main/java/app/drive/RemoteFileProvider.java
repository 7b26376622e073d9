/*
 * Gives one CloudProvider over either FTP, FTPS and SFTP servers, through a commons-vfs file
 * system manager, or WebDAV servers, through a MultiService client wrapping OkHttp. The kind
 * field, fixed at construction, picks the branch that most methods run. connect must be called
 * first: it builds the manager and resolves the root file, or sets the WebDAV base URL and
 * installs credentials, and each later call resolves its path against that root or base URL. The
 * fields are shared, reused state: rootOrError holds the root for the file-system branch but the
 * last error text for WebDAV, and errorCode with basePath carry the last failure into
 * getErrorMessage. File operations return 0 on success, -1 on failure and, in the file-system
 * branch, -2 when no root was resolved.
 */
package app.drive;

import accounts.CloudAccount;
import errors.HttpErrorMapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.thegrizzlylabs.sardineandroid.DavQuota;
import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.impl.AuthenticationInterceptor;
import com.thegrizzlylabs.sardineandroid.impl.BasicAuthenticator;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftp.FtpFileType;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.ftps.FtpsFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsMode;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import signin.MultiService;

/**
 * Each instance serves one account at a time: a later connect replaces the manager and root, or
 * rebuilds the WebDAV client with the new credentials.
 */
public class RemoteFileProvider implements CloudProvider {
    /** FTP/FTPS/SFTP: the file system manager; WebDAV: the WebDAV client. */
    public Object client;

    /** 0 for FTP/FTPS/SFTP, anything else for WebDAV. */
    public final int kind;

    /** FTP/FTPS/SFTP: the resolved root file; WebDAV: the message of the last error. */
    public Comparable rootOrError;
    /**
     * Key of the connected account, copied in connect and returned by getRootId for both kinds;
     * null before connect.
     */
    public String accountName;
    /** WebDAV: the server base URL; FTP/FTPS/SFTP: extra detail for the last error. */
    public String basePath;
    /**
     * Status-style code of the last failure, where 0 means none and -1 unknown. The file-system
     * branch derives it in handleError; WebDAV sets 0 for non-HTTP failures and, in listFiles, the
     * response status. getErrorMessage turns it into text.
     */
    public int errorCode;
    /** FTP/FTPS/SFTP: 0, 1 or 2; WebDAV: the service type of the account. */
    public int protocolType;

    /**
     * Creates the WebDAV kind whatever the flag's value. The client starts as a MultiService built
     * with 5, whose delegate connect later rebuilds with credentials.
     */
    public RemoteFileProvider(boolean webDav) {
        this.kind = 1;
        this.client = new MultiService(5);
    }

    /**
     * Only kind 1 gets a client here. For other kinds client stays null until connect creates the
     * file system manager, so connect has to run before any file call.
     */
    public RemoteFileProvider(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                this.client = new MultiService(5);
                this.protocolType = 0;
                return;
            default:
                return;
        }
    }

    @Override
    public void connect(Context context, CloudAccount account) {
        // In the file-system branch the URL scheme of account.server picks the provider and the
        // protocolType (0 FTP, 1 FTPS, 2 SFTP) that handleError later reads. Failures are recorded
        // through handleError instead of being thrown, and rootOrError is then not assigned.
        switch (this.kind) {
            case 0:
                try {
                    this.accountName = account.key;
                    this.client = new DefaultFileSystemManager();
                    FileSystemOptions options = new FileSystemOptions();
                    // Each provider is registered under the scheme name the URL uses, so
                    // resolveFile below can route the URL to it.
                    if (account.server.startsWith("ftp://")) {
                        this.protocolType = 0;
                        ((DefaultFileSystemManager) this.client).addProvider("ftp", new FtpFileProvider());
                        FtpFileSystemConfigBuilder ftpConfig = FtpFileSystemConfigBuilder.getInstance();
                        // Passive mode off means active-mode data connections; user dir as root
                        // off takes paths from the server root instead of the login directory; the
                        // 10 second timeout bounds the connect attempt.
                        ftpConfig.setPassiveMode(options, false);
                        ftpConfig.setUserDirIsRoot(options, false);
                        ftpConfig.setConnectTimeout(options, Duration.ofMillis(10000));
                    } else if (account.server.startsWith("ftps://")) {
                        this.protocolType = 1;
                        ((DefaultFileSystemManager) this.client).addProvider("ftps", new FtpsFileProvider());
                        FtpsFileSystemConfigBuilder ftpsConfig = FtpsFileSystemConfigBuilder.getInstance();
                        ftpsConfig.setPassiveMode(options, false);
                        // Remote verification off lets the data connection come from a host other
                        // than the control connection's; binary file type keeps bytes unchanged in
                        // transfer.
                        ftpsConfig.setRemoteVerification(options, false);
                        ftpsConfig.setFileType(options, FtpFileType.BINARY);
                        ftpsConfig.setUserDirIsRoot(options, false);
                        ftpsConfig.setConnectTimeout(options, Duration.ofMillis(10000));
                        // port 990 means implicit FTPS, any other port explicit
                        ftpsConfig.setFtpsMode(options, account.server.contains(":990") ? FtpsMode.IMPLICIT : FtpsMode.EXPLICIT);
                    } else {
                        // Any other scheme leaves client null and returns with no error code and
                        // no root, so later file calls on this provider return -2 or null.
                        if (!account.server.startsWith("sftp://")) {
                            this.client = null;
                            return;
                        }
                        this.protocolType = 2;
                        ((DefaultFileSystemManager) this.client).addProvider("sftp", new SftpFileProvider());
                        SftpFileSystemConfigBuilder sftpConfig = SftpFileSystemConfigBuilder.getInstance();
                        sftpConfig.setUserDirIsRoot(options, false);
                        sftpConfig.setConnectTimeout(options, Duration.ofMillis(10000));
                        // Host keys are accepted without being checked against a known-hosts list.
                        sftpConfig.setStrictHostKeyChecking(options, "no");
                    }
                    // A null domain with the account's user and password; the authenticator is
                    // attached to the same options that resolveFile receives below.
                    StaticUserAuthenticator authenticator = new StaticUserAuthenticator(null, account.user, account.password);
                    DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, authenticator);
                    ((DefaultFileSystemManager) this.client).init();
                    this.rootOrError = ((DefaultFileSystemManager) this.client).resolveFile(account.server, options);
                } catch (FileSystemException e) {
                    handleError(e);
                }
                return;
            default:
                // Service type 0 uses the account's own server URL, types 1, 2 and 5 use fixed
                // base URLs, and any other type leaves basePath as it was. protocolType keeps the
                // service type for uploadFile, getCapabilities and getOptions.
                this.accountName = account.key;
                int serviceType = account.providerType;
                if (serviceType != 0) {
                    if (serviceType != 1) {
                        if (serviceType != 2) {
                            if (serviceType == 5) {
                                this.basePath = "https://webdav.4shared.com";
                            }
                        } else {
                            this.basePath = "https://dav.box.com/dav";
                        }
                    } else {
                        this.basePath = "https://webdav.yandex.ru";
                    }
                } else {
                    this.basePath = account.server;
                }
                this.protocolType = serviceType;
                String username = account.user;
                String password = account.password;
                boolean hasPassword = !TextUtils.isEmpty(password);
                MultiService webDavClient = (MultiService) this.client;
                // OkHttpClient instances are immutable, so credentials go into a builder copied
                // from the current delegate, and the rebuilt client replaces the delegate at the
                // end.
                OkHttpClient.Builder builder = ((OkHttpClient) webDavClient.delegate).newBuilder();
                if (hasPassword) {
                    // reuse an already installed credentials interceptor, else add one
                    List interceptors = builder.interceptors();
                    // Updating the first AuthenticationInterceptor found means repeated connect
                    // calls on the same client do not stack interceptors.
                    Iterator it = interceptors.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            AuthenticationInterceptor credentials = new AuthenticationInterceptor();
                            credentials.user = username;
                            credentials.secret = password;
                            interceptors.add(credentials);
                            break;
                        }
                        Interceptor interceptor = (Interceptor) it.next();
                        if (interceptor instanceof AuthenticationInterceptor) {
                            AuthenticationInterceptor credentials = (AuthenticationInterceptor) interceptor;
                            credentials.user = username;
                            credentials.secret = password;
                            break;
                        }
                    }
                } else {
                    // Without a password a BasicAuthenticator is set instead; OkHttp consults an
                    // authenticator only when a response asks for authentication.
                    BasicAuthenticator authenticator = new BasicAuthenticator();
                    authenticator.user = username;
                    authenticator.password = password;
                    builder.authenticator(authenticator);
                }
                webDavClient.delegate = builder.build();
                return;
        }
    }

    @Override
    public final String getRootId() {
        switch (this.kind) {
            case 0:
                return this.accountName;
            default:
                return this.accountName;
        }
    }

    @Override
    public final StorageQuota getStorageQuota(String path) {
        // Only WebDAV reports quota; the file-system branch returns null. WebDAV clears
        // rootOrError first so any message there comes from this call, then asks for used and
        // available bytes at basePath/path; on failure it returns null with the message kept.
        switch (this.kind) {
            case 0:
                return null;
            default:
                StorageQuota storageQuota = null;
                this.rootOrError = null;
                try {
                    DavQuota quota = ((MultiService) this.client).getQuota(Utils.getUrl(this.basePath + "/" + path));
                    storageQuota = new StorageQuota(quota.getQuotaUsedBytes(), quota.getQuotaAvailableBytes());
                } catch (SardineException e) {
                    // HTTP errors record the server's response phrase as the message.
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e) {
                    // Other failures, such as network errors, clear errorCode and keep the
                    // exception's localized message.
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                }
                return storageQuota;
        }
    }

    @Override
    public final MatrixCursor queryFile(String path, String fileId, String[] projection) {
        // Returns a one-row cursor describing a single file, or null on failure. Columns are found
        // by name in the caller's projection, and a column absent from it (index -1) is left out
        // of the row, so projections may list columns in any order or omit some.
        switch (this.kind) {
            case 0: {
                MatrixCursor matrixCursor = null;
                FileObject root = (FileObject) this.rootOrError;
                // A null root, from a failed or missing connect, yields null without touching the
                // error state.
                if (root != null) {
                    try {
                        FileObject file = root.resolveFile(path);
                        int nameColumn = Utils.foundIndex(projection, "_name");
                        int sizeColumn = Utils.foundIndex(projection, "_size");
                        int dirColumn = Utils.foundIndex(projection, "_dir");
                        int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
                        MatrixCursor result = new MatrixCursor(projection);
                        // If resolution gives no file, an empty cursor is returned instead of
                        // null.
                        if (file != null) {
                            Object[] row = new Object[projection.length];
                            if (nameColumn != -1) {
                                row[nameColumn] = file.getName().getBaseName();
                            }
                            if (sizeColumn != -1) {
                                // Folders report size 0 without asking their content for a size.
                                row[sizeColumn] = file.isFile() ? file.getContent().getSize() : 0L;
                            }
                            if (dirColumn != -1) {
                                row[dirColumn] = file.isFolder() ? 1 : 0;
                            }
                            if (modifiedColumn != -1) {
                                row[modifiedColumn] = file.getContent().getLastModifiedTime();
                            }
                            result.addRow(row);
                            // Closing the FileObject after its attributes are read releases it.
                            file.close();
                        }
                        matrixCursor = result;
                    } catch (FileSystemException e) {
                        handleError(e);
                    }
                }
                return matrixCursor;
            }
            default: {
                MatrixCursor matrixCursor = null;
                int nameColumn = Utils.foundIndex(projection, "_name");
                int sizeColumn = Utils.foundIndex(projection, "_size");
                int dirColumn = Utils.foundIndex(projection, "_dir");
                int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
                this.rootOrError = null;
                try {
                    // Depth 0 asks the server about the resource itself only, so the first entry
                    // is the file; an empty response yields null.
                    List resources = ((MultiService) this.client).list(Utils.getUrl(this.basePath + "/" + path), 0);
                    if (!resources.isEmpty()) {
                        MatrixCursor result = new MatrixCursor(projection, 1);
                        DavResource resource = (DavResource) resources.get(0);
                        Object[] row = new Object[projection.length];
                        if (nameColumn != -1) {
                            row[nameColumn] = resource.getName();
                        }
                        if (sizeColumn != -1) {
                            row[sizeColumn] = resource.getContentLength();
                        }
                        if (modifiedColumn != -1) {
                            // The modification time goes in as epoch milliseconds, a long, like
                            // the file-system branch's value.
                            row[modifiedColumn] = resource.getModified().getTime();
                        }
                        if (dirColumn != -1) {
                            // A resource counts as a folder when its content type is the
                            // httpd/unix-directory marker, giving 1, else 0.
                            row[dirColumn] = "httpd/unix-directory".equals(resource.getContentType()) ? 1 : 0;
                        }
                        result.addRow(row);
                        matrixCursor = result;
                    }
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                }
                return matrixCursor;
            }
        }
    }

    @Override
    public final MatrixCursor listFiles(String path, String fileId, String[] projection) {
        // Returns one row per entry of the folder at path, with the same column matching as
        // queryFile, or null on failure.
        switch (this.kind) {
            case 0: {
                FileObject root = (FileObject) this.rootOrError;
                MatrixCursor matrixCursor = null;
                if (root != null) {
                    try {
                        // getChildren lists the direct children only; the folder itself is not
                        // among them, unlike the WebDAV listing below.
                        FileObject[] children = root.resolveFile(path).getChildren();
                        int nameColumn = Utils.foundIndex(projection, "_name");
                        int sizeColumn = Utils.foundIndex(projection, "_size");
                        int dirColumn = Utils.foundIndex(projection, "_dir");
                        int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
                        MatrixCursor result = new MatrixCursor(projection);
                        for (FileObject child : children) {
                            Object[] row = new Object[projection.length];
                            if (nameColumn != -1) {
                                row[nameColumn] = child.getName().getBaseName();
                            }
                            if (sizeColumn != -1) {
                                row[sizeColumn] = child.isFile() ? child.getContent().getSize() : 0L;
                            }
                            if (dirColumn != -1) {
                                row[dirColumn] = child.isFolder() ? 1 : 0;
                            }
                            if (modifiedColumn != -1) {
                                row[modifiedColumn] = child.getContent().getLastModifiedTime();
                            }
                            result.addRow(row);
                        }
                        matrixCursor = result;
                    } catch (FileSystemException e) {
                        handleError(e);
                    }
                }
                return matrixCursor;
            }
            default: {
                MultiService webDavClient = (MultiService) this.client;
                int nameColumn = Utils.foundIndex(projection, "_name");
                int sizeColumn = Utils.foundIndex(projection, "_size");
                int dirColumn = Utils.foundIndex(projection, "_dir");
                int modifiedColumn = Utils.foundIndex(projection, "_last_mod");
                MatrixCursor matrixCursor = null;
                this.rootOrError = null;
                try {
                    String folder = Utils.getNormalPath(path, false);
                    String url = this.basePath + "/" + folder;
                    // the listed folder itself comes first and is skipped
                    int skip = 1;
                    List resources;
                    try {
                        // Depth 1 returns the folder and its direct children. An SSL connection
                        // reset on the first attempt is retried exactly once; any other SSL error,
                        // or a second failure, reaches the catch blocks below.
                        resources = webDavClient.list(Utils.getUrl(url), 1);
                    } catch (SSLException e) {
                        if ("Connection reset by peer".equals(e.getMessage())) {
                            Log.e("WebDAV", "List retry");
                            resources = webDavClient.list(Utils.getUrl(url), 1);
                        } else {
                            throw e;
                        }
                    }
                    if (resources != null) {
                        // The cursor is sized for all entries, one more than the rows when the
                        // folder entry is skipped.
                        MatrixCursor result = new MatrixCursor(projection, resources.size());
                        if (!resources.isEmpty()) {
                            // The first entry is taken as the listed folder, and skipped, only
                            // when it is a directory whose normalized href path ends the request
                            // URL; otherwise skip drops to 0 and every entry becomes a row.
                            // Example: a first directory entry whose href normalizes to the
                            // requested folder's path is dropped, leaving only its children.
                            if (!"httpd/unix-directory".equals(((DavResource) resources.get(0)).getContentType())
                                    || !url.endsWith(Utils.getNormalPath(((DavResource) resources.get(0)).getHref().getPath(), false))) {
                                skip = 0;
                            }
                            for (DavResource resource : (List<DavResource>) resources) {
                                if (skip > 0) {
                                    skip--;
                                    continue;
                                }
                                Object[] row = new Object[projection.length];
                                if (nameColumn != -1) {
                                    row[nameColumn] = resource.getName();
                                }
                                if (sizeColumn != -1) {
                                    row[sizeColumn] = resource.getContentLength();
                                }
                                if (modifiedColumn != -1) {
                                    row[modifiedColumn] = resource.getModified().getTime();
                                }
                                if (dirColumn != -1) {
                                    row[dirColumn] = "httpd/unix-directory".equals(resource.getContentType()) ? 1 : 0;
                                }
                                result.addRow(row);
                            }
                        }
                        matrixCursor = result;
                    }
                } catch (SardineException e) {
                    // An HTTP error keeps its status code here, so getErrorMessage can map it,
                    // while the response phrase stays as the fallback text.
                    this.errorCode = e.getStatusCode();
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                }
                return matrixCursor;
            }
        }
    }

    @Override
    public final Cursor searchFiles(String path, String fileId, String[] projection, String query) {
        // Both kinds return null; no search is run.
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    @Override
    public final InputStream downloadFile(String path, String fileId) {
        // Returns an open stream that the caller reads and closes, or null on failure. The
        // file-system branch reads through the resolved file's content; WebDAV issues a GET for
        // basePath/path.
        switch (this.kind) {
            case 0: {
                InputStream inputStream = null;
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        inputStream = root.resolveFile(path).getContent().getInputStream();
                    } catch (IOException e) {
                        handleError(e);
                    }
                }
                return inputStream;
            }
            default: {
                InputStream inputStream = null;
                this.rootOrError = null;
                try {
                    inputStream = ((MultiService) this.client).get(Utils.getUrl(this.basePath + "/" + path));
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                }
                return inputStream;
            }
        }
    }

    @Override
    public final int uploadFile(String parentPath, String parentId, String name, FileInputStream input, long length) {
        // Copies input to parentPath/name and returns 0 on success, -1 on a short or failed copy,
        // and -2 in the file-system branch with no root. length is the expected byte count; the
        // input stream is not closed here.
        switch (this.kind) {
            case 0: {
                int result;
                FileObject root = (FileObject) this.rootOrError;
                if (root == null) {
                    result = -2;
                } else {
                    try {
                        FileObject file = root.resolveFile(parentPath + "/" + name);
                        OutputStream output = file.getContent().getOutputStream();
                        // Data moves in 32 KiB chunks, and an interrupt of the current thread
                        // stops the copy between chunks.
                        byte[] buffer = new byte[32768];
                        long written = 0;
                        Thread currentThread = Thread.currentThread();
                        // a negative length means the size is unknown: copy until the end of the stream
                        while (!currentThread.isInterrupted() && (length < 0 || written < length)) {
                            int read = input.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            written += read;
                        }
                        // A copy that stopped early counts as a failure. Example: with length
                        // 100000 and a stream that ends after 65536 bytes, 65536 < 100000 gives
                        // -1; with length -1 no written count is below it, so the result is 0.
                        result = written < length ? -1 : 0;
                        // The output stream is closed before the FileObject it was opened from.
                        Utils.closeSilently(output);
                        file.close();
                    } catch (IOException e) {
                        handleError(e);
                        result = -1;
                    }
                }
                return result;
            }
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).put(Utils.getUrl(this.basePath + "/" + Utils.getNormalPath(parentPath, false) + name), input, this.protocolType == 1, length);
                    return 0;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                }
                return -1;
        }
    }

    @Override
    public final int moveFile(String path, String fileId, String targetFolder, String targetId) {
        switch (this.kind) {
            case 0:
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        FileObject source = root.resolveFile(path);
                        FileObject target = ((FileObject) this.rootOrError).resolveFile(targetFolder + "/" + Utils.getFileName(path));
                        // moveTo on the source performs the move; both objects are closed only
                        // after it succeeds.
                        source.moveTo(target);
                        source.close();
                        target.close();
                    } catch (FileSystemException e) {
                        handleError(e);
                        return -1;
                    }
                } else {
                    return -2;
                }
                return 0;
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).move(Utils.getUrl(this.basePath + "/" + path), Utils.getUrl(this.basePath + "/" + Utils.getNormalPath(targetFolder, false) + Utils.getFileName(path)));
                    return 0;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                    return -1;
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public int copyFile(String path, String fileId, String targetFolder, String targetId) {
        switch (this.kind) {
            case 0:
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        FileObject source = root.resolveFile(path);
                        FileObject target = ((FileObject) this.rootOrError).resolveFile(targetFolder + "/" + Utils.getFileName(path));
                        // copyFrom with SELECT_SELF copies only the source file itself, not any
                        // descendants.
                        target.copyFrom(source, Selectors.SELECT_SELF);
                        source.close();
                        target.close();
                    } catch (FileSystemException e) {
                        handleError(e);
                        return -1;
                    }
                } else {
                    return -2;
                }
                return 0;
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).copy(Utils.getUrl(this.basePath + "/" + path), Utils.getUrl(this.basePath + "/" + Utils.getNormalPath(targetFolder, false) + Utils.getFileName(path)), 0);
                    return 0;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                    return -1;
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public final int deleteFile(String path, String fileId) {
        int result = 0;
        switch (this.kind) {
            case 0:
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        if (!root.resolveFile(path).delete()) {
                            result = -1;
                        }
                    } catch (FileSystemException e) {
                        handleError(e);
                        result = -1;
                    }
                } else {
                    result = -2;
                }
                return result;
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).delete(Utils.getUrl(this.basePath + "/" + path));
                    return result;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                    return -1;
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public final int createFolder(String parentPath, String parentId, String name) {
        switch (this.kind) {
            case 0:
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        FileObject folder = root.resolveFile(parentPath + "/" + name);
                        folder.createFolder();
                        folder.close();
                    } catch (FileSystemException e) {
                        handleError(e);
                        return -1;
                    }
                } else {
                    return -2;
                }
                return 0;
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).makeDirectory(Utils.getUrl(this.basePath + "/" + Utils.getNormalPath(parentPath, false) + name));
                    return 0;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                    return -1;
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public InputStream openThumbnail(String path, String fileId) {
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    @Override
    public final int renameFile(String path, String fileId, String newName) {
        int result = 0;
        switch (this.kind) {
            case 0:
                FileObject root = (FileObject) this.rootOrError;
                if (root != null) {
                    try {
                        FileObject source = root.resolveFile(path);
                        FileObject target = ((FileObject) this.rootOrError).resolveFile(Utils.getFileParent(path) + "/" + newName);
                        // canRenameTo is checked first, so a rename the provider rejects gives -1
                        // without attempting the move.
                        if (source.canRenameTo(target)) {
                            source.moveTo(target);
                            source.close();
                            target.close();
                        } else {
                            result = -1;
                        }
                    } catch (FileSystemException e) {
                        handleError(e);
                        result = -1;
                    }
                } else {
                    result = -2;
                }
                return result;
            default:
                this.rootOrError = null;
                try {
                    ((MultiService) this.client).move(Utils.getUrl(this.basePath + "/" + path), Utils.getUrl(this.basePath + "/" + Utils.getFileParent(path) + "/" + newName));
                    return result;
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                    return -1;
                } catch (Exception e) {
                    this.errorCode = 0;
                    this.rootOrError = e.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public final String getErrorMessage(Context context, boolean shortForm) {
        switch (this.kind) {
            case 0: {
                String message;
                // The file-system branch reads the codes handleError produces: fixed codes get
                // their own strings, and the rest go through HttpErrorMapper with an "Error N"
                // fallback. Example: an UnknownHostException stored as 400 yields "Connection
                // refused".
                if (this.errorCode == -1) {
                    message = "Unknown error";
                } else if (this.errorCode == 0) {
                    return null;
                } else if (this.errorCode == 400) {
                    message = "Connection refused";
                } else if (this.errorCode == 401 || this.errorCode == 403) {
                    message = context.getString(R.string.error_auth_needed);
                } else if (this.errorCode == 404) {
                    message = context.getString(R.string.error_file_not_found);
                } else if (this.errorCode == 500) {
                    message = "Connection interrupted unexpectedly";
                } else if (this.errorCode == 501) {
                    message = context.getString(R.string.excessive_path_length);
                } else if (this.errorCode == 507) {
                    message = context.getString(R.string.error_quota_low);
                } else if (this.errorCode == 525) {
                    message = "There was a problem with SSL communication";
                } else {
                    int messageId = HttpErrorMapper.errorResForStatus(this.errorCode);
                    message = messageId != 0 ? context.getString(messageId) : "Error " + this.errorCode;
                }
                // basePath here is the error detail from handleError, not a URL; handleError
                // clears it, so only a parser initialization failure adds the detail in
                // parentheses.
                return this.basePath != null ? message + " (" + this.basePath + ")" : message;
            }
            default: {
                // WebDAV maps the code to a string resource; shortForm swaps the authentication
                // message for its short variant, and with no mapping the message saved in
                // rootOrError is returned, which may be null.
                int messageId = HttpErrorMapper.errorResForStatus(this.errorCode);
                if (shortForm && messageId == R.string.error_auth_needed) {
                    messageId = R.string.error_auth_needed_short;
                }
                return messageId != 0 ? context.getString(messageId) : (String) this.rootOrError;
            }
        }
    }

    /**
     * Derives errorCode for the file-system branch in three steps: the message of the unwrapped
     * cause, then of that cause's own cause, then the cause's class. Example: a
     * FileSystemException wrapping a SocketTimeoutException whose messages match nothing ends as
     * 408.
     */
    public void handleError(IOException exception) {
        Throwable cause = exception;
        // Both fields are reset first so nothing from a previous error survives; -1 means no rule
        // has matched yet.
        this.errorCode = -1;
        this.basePath = null;
        // A FileSystemException's cause, when present, is examined instead of the wrapper.
        if (exception instanceof FileSystemException && exception.getCause() != null) {
            cause = exception.getCause();
        }
        this.errorCode = toErrorCode(cause);
        if (this.errorCode == -1) {
            this.errorCode = toErrorCode(cause.getCause());
        }
        if (this.errorCode == -1) {
            // The class checks run in order and the first match wins; the message check comes
            // before the connection-closed and SSL checks, so an SSL error whose message mentions
            // auth becomes 401 for every protocol.
            if (cause instanceof ConnectException) {
                this.errorCode = 403;
            } else if (cause instanceof UnknownHostException) {
                this.errorCode = 400;
            } else if (cause instanceof InterruptedIOException) {
                // A socket timeout gives 408, any other interrupted I/O 500.
                this.errorCode = cause instanceof SocketTimeoutException ? 408 : 500;
            } else if (cause.getMessage() != null && cause.getMessage().toLowerCase().contains("auth")) {
                this.errorCode = 401;
            } else if (cause instanceof FTPConnectionClosedException) {
                this.errorCode = 500;
            } else if (cause instanceof SSLException) {
                // For FTPS (protocolType 1) an SSL failure is reported as an authentication
                // problem, otherwise as 525.
                this.errorCode = this.protocolType == 1 ? 401 : 525;
            } else if (cause instanceof ParserInitializationException) {
                this.errorCode = 501;
                // The parser's message is kept in basePath so getErrorMessage can show it after
                // the generic text.
                this.basePath = cause.getMessage();
            }
        }
    }

    /**
     * Maps a throwable's message to a status-style code, or -1 when the throwable or its message
     * is null or nothing matches. Checks run in order, so a message such as "530 Login incorrect"
     * gives 401 before the refused and access-denied checks are reached.
     */
    public static int toErrorCode(Throwable error) {
        if (error == null) {
            return -1;
        }
        String message = error.getMessage();
        if (message == null) {
            return -1;
        }
        // Locale.ROOT keeps lowercasing the same under every device locale, so "AUTH" always
        // becomes "auth".
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        // " login " needs surrounding spaces, so it matches only as a separate word inside the
        // message.
        if (lowerMessage.contains("530") || lowerMessage.contains("auth") || lowerMessage.contains(" login ")) {
            return 401;
        }
        if (lowerMessage.contains("refused")) {
            return 400;
        }
        return lowerMessage.contains("access denied") ? 403 : -1;
    }

    @Override
    public Intent handleAuthResult(int resultCode, Activity activity, Intent data) {
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    @Override
    public void chooseAccount(Activity activity, String accountName) {
    }

    private final void startAuth(Activity activity, String accountName) {}

    private void finishAuth(Activity activity, String accountName) {}

    @Override
    public int getCapabilities() {
        switch (this.kind) {
            case 0:
                return 13;
            default:
                return (this.protocolType == 0 ? 1 : 0) | 4;
        }
    }

    @Override
    public void finalize() throws Throwable {
        switch (this.kind) {
            case 0:
                DefaultFileSystemManager manager = (DefaultFileSystemManager) this.client;
                if (manager != null) {
                    manager.close();
                }
                return;
            default:
                super.finalize();
                return;
        }
    }

    @Override
    public int getOptions() {
        switch (this.kind) {
            case 0:
                return 7;
            default:
                return this.protocolType;
        }
    }
}
