package app.drive;

import W1.k_2;
import W1.l_2;
import W1.m_2;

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

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.Utils;
import signin.MultiService;

public class RemoteFileProvider implements CloudProvider {
    /** FTP/FTPS/SFTP: the file system manager; WebDAV: the WebDAV client. */
    public Object client;

    /** 0 for FTP/FTPS/SFTP, anything else for WebDAV. */
    public final int kind;

    /** FTP/FTPS/SFTP: the resolved root file; WebDAV: the message of the last error. */
    public Comparable rootOrError;
    public String accountName;
    /** WebDAV: the server base URL; FTP/FTPS/SFTP: extra detail for the last error. */
    public String basePath;
    public int errorCode;
    /** FTP/FTPS/SFTP: 0, 1 or 2; WebDAV: the service type of the account. */
    public int protocolType;

    public RemoteFileProvider(boolean webDav) {
        this.kind = 1;
    }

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
        switch (this.kind) {
            case 0:
                try {
                    this.accountName = account.name;
                    this.client = new a2.d_2();
                    l_2 options = new l_2();
                    if (account.url.startsWith("ftp://")) {
                        this.protocolType = 0;
                        ((a2.d_2) this.client).a("ftp", new c2.j_2());
                        W1.i_2 ftpConfig = c2.l_2.b;
                        ftpConfig.i(options, c2.l_2.j, Boolean.FALSE);
                        ftpConfig.i(options, c2.l_2.t, Boolean.FALSE);
                        ftpConfig.i(options, c2.l_2.d, Duration.ofMillis(10000));
                    } else if (account.url.startsWith("ftps://")) {
                        this.protocolType = 1;
                        ((a2.d_2) this.client).a("ftps", new d2.d_2());
                        W1.i_2 ftpsConfig = d2.f_2.w;
                        ftpsConfig.i(options, c2.l_2.j, Boolean.FALSE);
                        ftpsConfig.i(options, c2.l_2.m, Boolean.FALSE);
                        ftpsConfig.i(options, c2.l_2.i, c2.m_2.BINARY);
                        ftpsConfig.i(options, c2.l_2.t, Boolean.FALSE);
                        ftpsConfig.i(options, c2.l_2.d, Duration.ofMillis(10000));
                        // port 990 means implicit FTPS, any other port explicit
                        ftpsConfig.i(options, d2.f_2.x, account.url.contains(":990") ? d2.g_2.IMPLICIT : d2.g_2.EXPLICIT);
                    } else {
                        if (!account.url.startsWith("sftp://")) {
                            this.client = null;
                            return;
                        }
                        this.protocolType = 2;
                        b2.e_2 sftpProvider = new f2.f_2();
                        sftpProvider.i = f2.c_2.e;
                        ((a2.d_2) this.client).a("sftp", sftpProvider);
                        W1.i_2 sftpConfig = f2.i_2.d;
                        sftpConfig.i(options, f2.i_2.B, Boolean.FALSE);
                        sftpConfig.i(options, f2.i_2.f, Duration.ofMillis(10000));
                        sftpConfig.i(options, f2.i_2.A, "no");
                    }
                    X1.a authenticator = new X1.a(account.username, account.password);
                    options.e.put(new k_2(a2.a.class, "userAuthenticator"), authenticator);
                    ((a2.d_2) this.client).h();
                    this.rootOrError = ((a2.d_2) this.client).o(options, account.url);
                } catch (W1.j_2 e) {
                    handleError(e);
                }
                return;
            default:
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
                    this.basePath = account.summary;
                }
                this.protocolType = serviceType;
                String username = account.host;
                String password = account.root;
                boolean hasPassword = !TextUtils.isEmpty(password);
                MultiService webDavClient = (MultiService) this.client;
                OkHttpClient.Builder builder = ((OkHttpClient) webDavClient.delegate).newBuilder();
                if (hasPassword) {
                    // reuse an already installed credentials interceptor, else add one
                    List interceptors = builder.interceptors();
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
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                }
                return storageQuota;
        }
    }

    @Override
    public final MatrixCursor queryFile(String path, String fileId, String[] projection) {
        switch (this.kind) {
            case 0: {
                MatrixCursor matrixCursor = null;
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        W1.f_2 file = root.z(path);
                        int nameColumn = p_2.p("_name", projection);
                        int sizeColumn = p_2.p("_size", projection);
                        int dirColumn = p_2.p("_dir", projection);
                        int modifiedColumn = p_2.p("_last_mod", projection);
                        MatrixCursor result = new MatrixCursor(projection);
                        if (file != null) {
                            Object[] row = new Object[projection.length];
                            if (nameColumn != -1) {
                                row[nameColumn] = ((b2.a) file.getName()).e();
                            }
                            if (sizeColumn != -1) {
                                row[sizeColumn] = file.A() ? file.h0().o() : 0L;
                            }
                            if (dirColumn != -1) {
                                row[dirColumn] = file.V() ? 1 : 0;
                            }
                            if (modifiedColumn != -1) {
                                row[modifiedColumn] = file.h0().g();
                            }
                            result.addRow(row);
                            file.close();
                        }
                        matrixCursor = result;
                    } catch (W1.j_2 e) {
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
                    List list = ((MultiService) this.client).list(Utils.getUrl(this.basePath + "/" + path), 0);
                    if (!list.isEmpty()) {
                        MatrixCursor result = new MatrixCursor(projection, 1);
                        DavResource resource = (DavResource) list.get(0);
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
                        matrixCursor = result;
                    }
                } catch (SardineException e) {
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                }
                return matrixCursor;
            }
        }
    }

    @Override
    public final MatrixCursor listFiles(String path, String fileId, String[] projection) {
        switch (this.kind) {
            case 0: {
                W1.f_2 root = (W1.f_2) this.rootOrError;
                MatrixCursor matrixCursor = null;
                if (root != null) {
                    try {
                        W1.f_2[] children = root.z(path).E();
                        int nameColumn = p_2.p("_name", projection);
                        int sizeColumn = p_2.p("_size", projection);
                        int dirColumn = p_2.p("_dir", projection);
                        int modifiedColumn = p_2.p("_last_mod", projection);
                        MatrixCursor result = new MatrixCursor(projection);
                        for (W1.f_2 child : children) {
                            Object[] row = new Object[projection.length];
                            if (nameColumn != -1) {
                                row[nameColumn] = ((b2.a) child.getName()).e();
                            }
                            if (sizeColumn != -1) {
                                row[sizeColumn] = child.A() ? child.h0().o() : 0L;
                            }
                            if (dirColumn != -1) {
                                row[dirColumn] = child.V() ? 1 : 0;
                            }
                            if (modifiedColumn != -1) {
                                row[modifiedColumn] = child.h0().g();
                            }
                            result.addRow(row);
                        }
                        matrixCursor = result;
                    } catch (W1.j_2 e) {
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
                    List list;
                    try {
                        list = webDavClient.list(Utils.getUrl(url), 1);
                    } catch (SSLException e) {
                        if ("Connection reset by peer".equals(e.getMessage())) {
                            Log.e("WebDAV", "List retry");
                            list = webDavClient.list(Utils.getUrl(url), 1);
                        } else {
                            list = null;
                        }
                    }
                    if (list != null) {
                        MatrixCursor result = new MatrixCursor(projection, list.size());
                        if (!list.isEmpty()) {
                            if (!"httpd/unix-directory".equals(((DavResource) list.get(0)).getContentType())
                                    || !url.endsWith(Utils.getNormalPath(((DavResource) list.get(0)).getHref().getPath(), false))) {
                                skip = 0;
                            }
                            for (DavResource resource : (List<DavResource>) list) {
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
                    this.errorCode = e.getStatusCode();
                    this.rootOrError = e.getResponsePhrase();
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                }
                return matrixCursor;
            }
        }
    }

    @Override
    public final Cursor searchFiles(String path, String fileId, String[] projection, String query) {
        switch (this.kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    @Override
    public final InputStream downloadFile(String path, String fileId) {
        switch (this.kind) {
            case 0: {
                InputStream inputStream = null;
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        inputStream = root.z(path).h0().b();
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                }
                return inputStream;
            }
        }
    }

    @Override
    public final int uploadFile(String parentPath, String parentId, String name, FileInputStream input, long length) {
        switch (this.kind) {
            case 0: {
                int result;
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root == null) {
                    result = -2;
                } else {
                    try {
                        W1.f_2 file = root.z(parentPath + "/" + name);
                        g2.g_2 output = file.h0().h();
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
                        result = written < length ? -1 : 0;
                        p_2.e(output);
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                }
                return -1;
        }
    }

    @Override
    public final int moveFile(String path, String fileId, String targetFolder, String targetId) {
        switch (this.kind) {
            case 0:
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        W1.f_2 source = root.z(path);
                        W1.f_2 target = ((W1.f_2) this.rootOrError).z(targetFolder);
                        source.i(target);
                        source.close();
                        target.close();
                    } catch (W1.j_2 e) {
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public int copyFile(String path, String fileId, String targetFolder, String targetId) {
        switch (this.kind) {
            case 0:
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        W1.f_2 source = root.z(path);
                        W1.f_2 target = ((W1.f_2) this.rootOrError).z(targetFolder);
                        target.R(source, m_2.a);
                        source.close();
                        target.close();
                    } catch (W1.j_2 e) {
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public final int deleteFile(String path, String fileId) {
        int result = 0;
        switch (this.kind) {
            case 0:
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        if (!root.z(path).P()) {
                            result = -1;
                        }
                    } catch (W1.j_2 e) {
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override
    public final int createFolder(String parentPath, String parentId, String name) {
        switch (this.kind) {
            case 0:
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        W1.f_2 folder = root.z(parentPath + "/" + name);
                        folder.y();
                        folder.close();
                    } catch (W1.j_2 e) {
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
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
                W1.f_2 root = (W1.f_2) this.rootOrError;
                if (root != null) {
                    try {
                        W1.f_2 source = root.z(path);
                        W1.f_2 target = ((W1.f_2) this.rootOrError).z(p_2.s(path) + "/" + newName);
                        if (source.D(target)) {
                            source.i(target);
                            source.close();
                            target.close();
                        } else {
                            result = -1;
                        }
                    } catch (W1.j_2 e) {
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
                } catch (Exception e2) {
                    this.errorCode = 0;
                    this.rootOrError = e2.getLocalizedMessage();
                    return -1;
                }
        }
    }

    @Override // app.drive.CloudProvider
    public final String getDisplayName(Context context, boolean shortForm) {
        switch (this.kind) {
            case 0: {
                String string;
                if (this.errorCode == -1) {
                    string = "Unknown error";
                } else if (this.errorCode == 0) {
                    return null;
                } else if (this.errorCode == 400) {
                    string = "Connection refused";
                } else if (this.errorCode == 401 || this.errorCode == 403) {
                    string = context.getString(R.string.error_auth_needed);
                } else if (this.errorCode == 404) {
                    string = context.getString(R.string.error_file_not_found);
                } else if (this.errorCode == 500) {
                    string = "Connection interrupted unexpectedly";
                } else if (this.errorCode == 501) {
                    string = context.getString(R.string.excessive_path_length);
                } else if (this.errorCode == 507) {
                    string = context.getString(R.string.error_quota_low);
                } else if (this.errorCode == 525) {
                    string = "There was a problem with SSL communication";
                } else {
                    int messageId = HttpErrorMapper.errorResForStatus(this.errorCode);
                    string = messageId != 0 ? context.getString(messageId) : "Error " + this.errorCode;
                }
                return this.basePath != null ? string + " (" + this.basePath + ")" : string;
            }
            default: {
                int messageId = HttpErrorMapper.errorResForStatus(this.errorCode);
                if (shortForm && messageId == R.string.error_auth_needed) {
                    messageId = R.string.error_auth_needed_short;
                }
                return messageId != 0 ? context.getString(messageId) : (String) this.rootOrError;
            }
        }
    }

    public void handleError(IOException exception) {
        Throwable cause = exception;
        this.errorCode = -1;
        this.basePath = null;
        if (exception instanceof W1.j_2 && exception.getCause() != null) {
            cause = exception.getCause();
        }
        this.errorCode = toErrorCode(cause);
        if (this.errorCode == -1) {
            this.errorCode = toErrorCode(cause.getCause());
        }
        if (this.errorCode == -1) {
            if (cause instanceof ConnectException) {
                this.errorCode = 403;
            } else if (cause instanceof UnknownHostException) {
                this.errorCode = 400;
            } else if (cause instanceof InterruptedIOException) {
                this.errorCode = cause instanceof SocketTimeoutException ? 408 : 500;
            } else if (cause.getMessage() != null && cause.getMessage().toLowerCase().contains("auth")) {
                this.errorCode = 401;
            } else if (cause instanceof S1.f_2) {
                this.errorCode = 500;
            } else if (cause instanceof SSLException) {
                this.errorCode = this.protocolType == 1 ? 401 : 525;
            } else if (cause instanceof T1.j_2) {
                this.errorCode = 501;
                this.basePath = cause.getMessage();
            }
        }
    }

    public static int toErrorCode(Throwable th) {
        if (th == null) {
            return -1;
        }
        String message = th.getMessage();
        if (message == null) {
            return -1;
        }
        String lowerCase = message.toLowerCase(Locale.ROOT);
        if (lowerCase.contains("530") || lowerCase.contains("auth") || lowerCase.contains(" login ")) {
            return 401;
        }
        if (lowerCase.contains("refused")) {
            return 400;
        }
        return lowerCase.contains("access denied") ? 403 : -1;
    }

    @Override // app.drive.CloudProvider
    public Intent handleAuthResult(int requestCode, Activity activity, Intent data) {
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
                a2.d_2 manager = (a2.d_2) this.client;
                if (manager != null) {
                    manager.close();
                }
                return;
            default:
                super.finalize();
                return;
        }
    }

    @Override // app.drive.CloudProvider
    public int getOptions() {
        switch (this.kind) {
            case 0:
                return 7;
            default:
                return this.protocolType;
        }
    }
}
