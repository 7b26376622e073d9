/*
 * Exposes cloud-storage accounts to two fixed caller packages through Android's content-provider
 * interface. query lists accounts, folders, single files and search results; call runs file
 * operations and disk-usage lookups; openFile streams downloads and uploads through pipes. Each
 * request gets a per-account CloudProvider from acquireFileSystem and hands it back to
 * releaseFileSystem in a finally block, which keeps one idle instance for reuse. Folder listings
 * are cached per account and path under cacheKey, and quotas are cached per account in diskUsage;
 * calls that change files drop the affected entries. Upload threads are registered in transfers so
 * that a later flush call can wait for them.
 */
package ru.dornezo.zarchivercloud;

import cache.CryptoHelper;

import app.cloud.CloudFileProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import accounts.CursorEntry;
import accounts.StreamCopyThread;
import accounts.UploadThread;

import app.drive.DropboxDocumentProvider;
import app.drive.DriveCloudProvider;
import app.drive.RemoteFileProvider;
import app.drive.StorageQuota;
import app.drive.AuthRequiredException;
import app.drive.CloudProvider;
import app.drive.YandexDiskStorage;

public final class RemoteFSProvider extends ContentProvider {
  /**
   * Providers currently handed out; a released provider becomes the spare only when this list ends
   * up empty.
   */
  public final LinkedList activeFileSystems = new LinkedList(); 
  /**
   * Single idle provider kept after the last release; acquireFileSystem reuses it only if its
   * options and root id match the requested account.
   */
  public CloudProvider spareFileSystem;
  /**
   * UploadThread instances started by openFile in write mode; guarded by synchronizing on the list
   * itself and searched by flush.
   */
  public final ArrayList transfers = new ArrayList(); 
  /**
   * Cached listing cursors keyed by cacheKey; query reads its map while holding this object's
   * lock.
   */
  public final CryptoHelper cursorCache = new CryptoHelper(8);
  /**
   * StorageQuota per account key, filled by the disk call and removed after operations that can
   * change usage.
   */
  public final Map diskUsage = Collections.synchronizedMap(new HashMap(5));

  // Key of a cached listing: account combined with the normalized folder path
  public static int cacheKey(String accountKey, String path) {
    path = Utils.getNormalPath(path, false);
    if (TextUtils.isEmpty(path))
      path = "/";

    // The addition binds before the XOR, so for path "/" (hash 47) the key is 1250 ^
    // accountKey.hashCode(); an empty normalized path gets the same key as the root.
    return path.hashCode() + 1203 ^ accountKey.hashCode();
  }

  /**
   * Returns a provider for the account, or null when the account is unknown or its providerType
   * has no case below; the result is recorded in activeFileSystems and must later be passed to
   * releaseFileSystem.
   */
  public final synchronized CloudProvider acquireFileSystem(String accountKey) {
    CloudAccount account = CloudAccounts.loadAccount(getContext(), accountKey);
    if (account == null)
      return null;

    // Reuse the idle provider when it serves the same account
    CloudProvider serviceProvider = spareFileSystem;
    // The spare is cleared whether or not it matches, so a mismatched spare is dropped and
    // replaced.
    spareFileSystem = null;

    if (serviceProvider == null || serviceProvider.getOptions() != account.providerType ||
        !accountKey.equals(serviceProvider.getRootId())) {
      // Several type codes share an implementation and differ only in the constructor argument,
      // e.g. 0, 2 and 5 all get RemoteFileProvider(1), while 7 gets RemoteFileProvider(0).
      switch (account.providerType) {
        case 0:
        case 2:
        case 5:
          serviceProvider = new RemoteFileProvider(1);
          break;

        case 1:
          serviceProvider = new YandexDiskStorage(1);
          break;

        case 3:
          serviceProvider = new DropboxDocumentProvider();
          break;

        case 4:
          serviceProvider = new CloudFileProvider(6);
          break;

        case 6:
          serviceProvider = new DriveCloudProvider();
          break;

        case 7:
          serviceProvider = new RemoteFileProvider(0);
          break;

        case 8:
          serviceProvider = new CloudFileProvider(7);
          break;

        default:
          return null;
      }

      // The auth exception is not propagated: the account is saved and the provider is still
      // returned to the caller.
      try {
        serviceProvider.connect(getContext(), account);
      } catch (AuthRequiredException e) {
        CloudAccounts.saveAccount(getContext(), account);
      }
    }

    activeFileSystems.add(serviceProvider);
    return serviceProvider;
  }

  /**
   * When no providers remain active, this one overwrites the spare slot; otherwise the account's
   * cached quota is dropped.
   */
  public final synchronized void releaseFileSystem(CloudProvider serviceProvider) {
    activeFileSystems.remove(serviceProvider);
    if (activeFileSystems.isEmpty()) {
      spareFileSystem = serviceProvider;
    } else {
        diskUsage.remove(serviceProvider.getRootId());
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Only the two listed package names get a response; any other caller receives null.
    String callingPackage = getCallingPackage();
    boolean isAllowed = "ru.dornezo.zarchiver".equals(callingPackage);
    if (!isAllowed) {
        isAllowed = "ru.dornezo.zarchiver.pro".equals(callingPackage);
        if (!isAllowed) {
            return null;
        }
    }

    // Every method needs an account key; each URI carries the path, and its query part carries a
    // folder id that is passed on to the provider.
    final String accountKey = extras.getString("_account");
    if (accountKey == null)
      return null;

    final Uri uri = extras.getParcelable("_uri");
    final Uri uriTo = extras.getParcelable("_uri_to");
    Bundle ret = new Bundle();
    // flush needs no provider: it waits for a matching upload, then invalidates the parent listing
    // and the quota.
    if ("flush".equals(method)) {
      if (uri == null)
        return null;

      String path = uri.getPath();
      String folderId = uri.getQuery();
      String folder = Utils.getNormalPath(Utils.getFileParent(path), false);
      String file = Utils.getFileName(path);
      UploadThread upload = null;
      synchronized (transfers) {
        // A thread matches on normalized folder, file name and folder id, where two null ids also
        // count as equal; the first match wins.
        for (UploadThread thread : (ArrayList<UploadThread>) transfers) {
          if (thread.folder.equals(folder) && thread.fileName.equals(file) &&
              (thread.folderId == null && folderId == null ||
                  folderId != null && folderId.equals(thread.folderId))) {
            upload = thread;
            break;
          }
        }
      }

      int totalResult = 0;
      if (upload != null) {
        try {
          // Blocks until the upload ends; an interrupt puts -2 in _ret, otherwise _ret is 0,
          // including when no upload was found.
          upload.join();
        } catch (InterruptedException e) {
          totalResult = -2;
        }
      }

      ret.putInt("_ret", totalResult);
      int key = cacheKey(accountKey, Utils.getFileParent(uri.getPath()));
      cursorCache.remove(key);
      diskUsage.remove(accountKey);
      return ret;
    }

    // The remaining methods need a provider; -1 in _ret means the account could not be resolved.
    CloudProvider fileProvider = acquireFileSystem(accountKey);
    if (fileProvider == null) {
      ret.putInt("_ret", -1);
      return ret;
    }

    int totalResult = 0;
    try {
      if ("error".equals(method)) {
        ret.putString("_text", fileProvider.getErrorMessage(getContext(), false));
        totalResult = 0;
        ret.putInt("_ret", totalResult);
      } else {
        if (uri == null)
          return null;

        int key;
        if ("move".equals(method)) {
          if (uriTo == null)
            return null;

          totalResult = fileProvider.moveFile(uri.getPath(), uri.getQuery(),
              uriTo.getPath(), uriTo.getQuery());
          // A move changes both the source's parent folder and the destination listing, so both
          // cache entries and the quota are dropped.
          key = cacheKey(accountKey, Utils.getFileParent(uri.getPath()));
          cursorCache.remove(key);
          key = cacheKey(accountKey, uriTo.getPath());
          cursorCache.remove(key);
          diskUsage.remove(accountKey);
        } else if ("copy".equals(method)) {
          if (uriTo == null)
            return null;

          totalResult = fileProvider.copyFile(uri.getPath(), uri.getQuery(),
              uriTo.getPath(), uriTo.getQuery());
          // Only the destination listing is invalidated for a copy.
          key = cacheKey(accountKey, uriTo.getPath());
          cursorCache.remove(key);
          diskUsage.remove(accountKey);
        } else if ("remove".equals(method)) {
          totalResult = fileProvider.deleteFile(uri.getPath(), uri.getQuery());
          key = cacheKey(accountKey, Utils.getFileParent(uri.getPath()));
          cursorCache.remove(key);
          diskUsage.remove(accountKey);
        } else if ("rename".equals(method)) {
          totalResult = fileProvider.renameFile(uri.getPath(), uri.getQuery(), extras.getString("_name"));
          // Only the parent listing is invalidated; the cached quota is kept.
          key = cacheKey(accountKey, Utils.getFileParent(uri.getPath()));
          cursorCache.remove(key);
        } else if ("mkdir".equals(method)) {
          totalResult = fileProvider.createFolder(uri.getPath(), uri.getQuery(), extras.getString("_name"));
          // The key is the folder path itself, because the new folder appears in that folder's
          // listing.
          key = cacheKey(accountKey, uri.getPath());
          cursorCache.remove(key);
        } else if ("disk".equals(method)) {
          // The quota comes from the cache when present; a fresh lookup is cached only when
          // non-null, and a null result gives -1.
          StorageQuota quota = (StorageQuota) diskUsage.get(accountKey);
          if (quota == null) {
              String parentDir = uri.getPath();
              quota = fileProvider.getStorageQuota(parentDir);
              if (quota != null) {
                  diskUsage.put(accountKey, quota);
              }
          }
          if (quota != null) {
            ret.putLong("_used", quota.usedBytes);
            ret.putLong("_free", quota.freeBytes);
            totalResult = 0;
          } else {
            totalResult = -1;
          }
        } else {
          // Unrecognized method names report -1.
          totalResult = -1;
        }

        ret.putInt("_ret", totalResult);
      }
    } finally {
      releaseFileSystem(fileProvider);
    }
    return ret;
  }

  @Override
  public Cursor query(Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder) {
    String callingPackage = getCallingPackage();
    boolean isAllowed = "ru.dornezo.zarchiver".equals(callingPackage);
    if (!isAllowed) {
        isAllowed = "ru.dornezo.zarchiver.pro".equals(callingPackage);
        if (!isAllowed) {
            return null;
        }
    }

    // Listing accounts needs no provider; the cursor uses the caller's projection and fills only
    // the _name and _id columns, leaving any others null.
    if ("get=accounts".equals(selection)) {
      ArrayList list = CloudAccounts.loadAccounts(getContext());
      MatrixCursor cursor = new MatrixCursor(projection, list.size());
      if (!list.isEmpty()) {
        int nameCol = Utils.foundIndex(projection, "_name");
        int idCol = Utils.foundIndex(projection, "_id");
        for (CloudAccount acc : (ArrayList<CloudAccount>) list) {
          Object[] values = new Object[projection.length];
          if (nameCol != -1)
            values[nameCol] = acc.title;

          if (idCol != -1)
            values[idCol] = acc.key;

          cursor.addRow(values);
        }
      }
      return cursor;
    }

    // All other selections take the account key from the URI fragment.
    String accountKey = uri.getFragment();
    if (accountKey == null)
      return null;

    CloudProvider fileProvider = acquireFileSystem(accountKey);
    if (fileProvider == null)
      return null;

    Cursor ret = null;
    try {
      if ("get=file".equals(selection)) {
        ret = fileProvider.queryFile(uri.getPath(), uri.getQuery(), projection);
        return ret;
      }

      if ("get=search".equals(selection)) {
        String path = uri.getPath();
        String folderId = uri.getQuery();
        // The search text is the first selection argument.
        String query = selectionArgs[0];
        ret = fileProvider.searchFiles(path, folderId, projection, query);
        return ret;
      }

      // Bit 1: use the listing cache, bit 2: force a refresh
      int flags = 0;
      // Flags arrive as one decimal selection argument: "1" reads and fills the cache, "3" skips
      // the cached copy but stores the fresh listing, and "0" or "2" bypass the cache entirely.
      if (selectionArgs != null && selectionArgs.length == 1) {
        flags = Integer.parseInt(selectionArgs[0]);
      }

      int key = cacheKey(uri.getFragment(), uri.getPath());
      if ((flags & 1) == 1 && 
          (flags & 2) != 2) {
        synchronized (cursorCache) {
          CursorEntry entry = (CursorEntry) cursorCache.map.get(key);
          if (entry != null) {
            ret = entry.cursor;
          }
        }
        // A cache miss falls through to a live listing.
        if (ret != null) {
          return ret;
        }
      }

      MatrixCursor files = fileProvider.listFiles(uri.getPath(), uri.getQuery(), projection);
      // Null listings are never cached.
      if (files != null && (flags & 1) == 1) {
        cursorCache.put(key, files);
      }

      return files;
    } finally {
      releaseFileSystem(fileProvider);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    String callingPackage = getCallingPackage();
    boolean isAllowed = "ru.dornezo.zarchiver".equals(callingPackage);
    if (!isAllowed) {
        isAllowed = "ru.dornezo.zarchiver.pro".equals(callingPackage);
        if (!isAllowed) {
            return null;
        }
    }

    String accountKey = uri.getFragment();
    if (accountKey == null)
      return null;

    CloudProvider fileProvider = acquireFileSystem(accountKey);
    if (fileProvider == null)
      return null;

    try {
      // Write mode may carry a byte length after the w: "w4096" passes 4096 to the upload, and a
      // plain "w" passes -1.
      if (mode.startsWith("w")) {
        ParcelFileDescriptor[] pipes;
        try {
          long length = -1;
          if (mode.length() > 1) {
            length = Long.parseLong(mode.substring(1));
          }
          // The upload thread reads from pipes[0], while the caller writes into pipes[1], which is
          // returned.
          pipes = ParcelFileDescriptor.createReliablePipe();
          String folder = Utils.getNormalPath(Utils.getFileParent(uri.getPath()), false);
          String folderId = uri.getQuery();
          String file = Utils.getFileName(uri.getPath());
          Thread pump = new UploadThread(this, folder, folderId, file, pipes[0], fileProvider, length);
          // The thread is registered before it starts, so flush can find it and join it.
          synchronized (transfers) {
            transfers.add(pump);
          }
          pump.start();
        } catch (IOException e) {
          Log.e("RemoteFSProvider", "Exception opening pipe", e);
          throw new FileNotFoundException("Could not open pipe for: " + uri);
        }
        return pipes[1];
      } else {
        InputStream input;
        // Modes ending in t open the thumbnail stream instead of the file content.
        if (mode.endsWith("t")) {
          input = fileProvider.openThumbnail(uri.getPath(), uri.getQuery());
        } else {
          input = fileProvider.downloadFile(uri.getPath(), uri.getQuery());
        }
        if (input != null) {
          ParcelFileDescriptor[] pipes;
          try {
            // A copy thread pumps the provider stream into the write end, and the caller receives
            // the read end.
            pipes = ParcelFileDescriptor.createReliablePipe();
            ParcelFileDescriptor output = pipes[1];
            StreamCopyThread pump = new StreamCopyThread();
            pump.input = input;
            pump.output = output;
            pump.start();
          } catch (IOException e) {
            Log.e("RemoteFSProvider", "Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri);
          }
          return pipes[0];
        } else {
          // A missing stream from the provider yields null rather than an exception.
          return null;
        }
      }
    } finally {
      releaseFileSystem(fileProvider);
    }
  }

}
