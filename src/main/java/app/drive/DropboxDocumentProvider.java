/*
 * Implements CloudProvider on top of the Dropbox v2 SDK, turning the caller's document ids into
 * Dropbox paths and the SDK's metadata into MatrixCursor rows. chooseAccount starts the PKCE
 * login, and handleAuthResult packs the resulting credential into an Intent extra. Later, connect
 * parses that stored credential from the account, refreshes it when it is near expiry and builds
 * the client. Every file operation goes through that client, which only connect assigns here.
 * Errors go to the single lastError field, so concurrent calls can overwrite each other's message.
 */
package app.drive;

import accounts.CloudAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.json.JsonReader;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.util.LangUtil;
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
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import ru.dornezo.zarchivercloud.Utils;

/**
 * Failed calls return null or -1, and most leave the message in lastError, which getErrorMessage
 * hands back.
 */
public final class DropboxDocumentProvider implements CloudProvider
{
  /**
   * Every file call dereferences this, so before connect each one hits a NullPointerException that
   * its catch turns into null or -1.
   */
  public DbxClientV2 client;
  /**
   * Most calls clear this at their start and fill it in their catch blocks; getErrorMessage
   * returns it unchanged.
   */
  public String lastError;
  /**
   * Copied from account.key in connect and reported as the root id, so it is null before the first
   * connect.
   */
  public String accountId;
  /**
   * One config is shared by token refresh, the client and the PKCE login, so all three use the
   * same client identifier and HTTP requestor.
   */
  public final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dropbox/zarchivercloud")
      .withHttpRequestor(StandardHttpRequestor.INSTANCE).build();
  
  /**
   * The path argument is not used, and only an individual allocation yields a quota of used bytes
   * against allocated bytes. A team account reaches the IllegalStateException instead, ending with
   * a null result and lastError "Invalid tag: required Tag.INDIVIDUAL, but was Tag.TEAM".
   */
  @Override
  public StorageQuota getStorageQuota(String path)
  {
    lastError = null;
    try {
      SpaceUsage usage = client.users().getSpaceUsage();
      SpaceAllocation spaceAllocation = usage.getAllocation();
      if (spaceAllocation.tag() == SpaceAllocation.Tag.INDIVIDUAL) {
        IndividualSpaceAllocation allocation = spaceAllocation.getIndividualValue();
        return new StorageQuota(usage.getUsed(), allocation.getAllocated());
      }
      String tagName;
      switch (spaceAllocation.tag()) {
        case INDIVIDUAL:
          tagName = "INDIVIDUAL";
          break;
        case TEAM:
          tagName = "TEAM";
          break;
        case OTHER:
          tagName = "OTHER";
          break;
        default:
          throw new NullPointerException();
      }
      throw new IllegalStateException("Invalid tag: required Tag.INDIVIDUAL, but was Tag.".concat(tagName));
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
      return null;
    }
  }
  
  /**
   * Downloads the file at "/" plus the normalized docId; fileId is not used. A
   * DownloadErrorException stores the server's user-facing text and any other failure stores its
   * localized message; both return null.
   */
  @Override
  public InputStream downloadFile(String docId, String fileId) {
    lastError = null;
    try {
      DbxDownloader<FileMetadata> downloader = client.files().download("/"+ Utils.getNormalPath(docId, true));
      // getInputStream throws "This downloader is already closed." for a closed downloader.
      return downloader.getInputStream();
    }
    catch(DownloadErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getLocalizedMessage();
    }
    return null;
  }
  
  @Override
  public String getRootId() {
    return accountId;
  }
  
  /**
   * Lists one folder into a cursor whose columns are exactly projection. Each of the four known
   * column names found in projection is filled, and other columns stay null.
   */
  @Override
  public MatrixCursor listFiles(String parentId, String folderId, String[] projection) {
    parentId = Utils.getNormalPath(parentId, false);
    // An empty path stays empty, which the Dropbox API takes as the root folder; any other path
    // gets a leading slash.
    if(!parentId.isEmpty()) parentId = "/"+ parentId;
    
    // foundIndex gives -1 for a name missing from projection, and each column write below is
    // skipped in that case.
    int iName = Utils.foundIndex(projection, "_name");
    int iSize = Utils.foundIndex(projection, "_size");
    int iDir = Utils.foundIndex(projection, "_dir");
    int iLModified = Utils.foundIndex(projection, "_last_mod");
    Object[] cols;
    
    try {
      ListFolderResult result = client.files().listFolder(parentId);
      // Created once, on the first page, with that page's entry count as the initial capacity;
      // later pages only add rows.
      MatrixCursor cursor = null;
      do {
        if(cursor == null) {
          cursor = new MatrixCursor(projection, result.getEntries().size());
        }
        for(Metadata meta : result.getEntries()) {
          // Only file and folder entries become rows; any other metadata kind is skipped.
          if(meta instanceof FileMetadata) {
            FileMetadata file = (FileMetadata) meta;
            cols = new Object[projection.length];
            if(iName != -1) cols[iName] = file.getName();
            if(iSize != -1) cols[iSize] = file.getSize();
            // The client-modified time, in epoch milliseconds, is the time set by the uploader and
            // not the server's receive time.
            if(iLModified != -1) cols[iLModified] = file.getClientModified().getTime();
            if(iDir != -1) cols[iDir] = 0;
            cursor.addRow(cols);
          }
          else if(meta instanceof FolderMetadata) {
            FolderMetadata folder = (FolderMetadata) meta;
            cols = new Object[projection.length];
            if(iName != -1) cols[iName] = folder.getName();
            // Folders carry no size or time here, so both columns get 0 and the dir flag is 1.
            if(iSize != -1) cols[iSize] = 0;
            if(iLModified != -1) cols[iLModified] = 0;
            if(iDir != -1) cols[iDir] = 1;
            cursor.addRow(cols);
          }
        }
        // Each further page comes from listFolderContinue on the previous page's cursor until
        // hasMore is false, so a folder of any size ends up in one cursor.
        if(!result.getHasMore()) break;
        result = client.files().listFolderContinue(result.getCursor());
      } while(true);
      return cursor;
    }
    catch(ListFolderErrorException ex) {
      // ListFolderErrorException is a DbxException, so this catch has to stay before the next one;
      // failures from listFolderContinue use another exception type and land in the DbxException
      // branch.
      lastError = ex.getUserMessage().getText();
    }
    catch(DbxException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) { lastError = ex.getMessage(); }
    return null;
  }
  
  /**
   * Builds a one-row cursor from getMetadata for the single item at "/" plus the normalized docId,
   * filling the same columns as listFiles; fileId is not used.
   */
  @Override
  public MatrixCursor queryFile(String docId, String fileId, String[] projection) {
    Object[] cols;
    
    int iName = Utils.foundIndex(projection, "_name");
    int iSize = Utils.foundIndex(projection, "_size");
    int iDir = Utils.foundIndex(projection, "_dir");
    int iLModified = Utils.foundIndex(projection, "_last_mod");
    lastError = null;
    try {
      docId = "/"+ Utils.getNormalPath(docId, true);
      Metadata meta = client.files().getMetadata(docId);
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      if(meta instanceof FileMetadata) {
        FileMetadata file = (FileMetadata) meta;
        cols = new Object[projection.length];
        if(iName != -1) cols[iName] = file.getName();
        if(iSize != -1) cols[iSize] = file.getSize();
        if(iLModified != -1) cols[iLModified] = file.getClientModified().getTime();
        if(iDir != -1) cols[iDir] = 0;
        cursor.addRow(cols);
      }
      else {   // anything that is not a file is listed as a folder
        cols = new Object[projection.length];
        if(iName != -1) cols[iName] = meta.getName();
        if(iSize != -1) cols[iSize] = 0;
        if(iLModified != -1) cols[iLModified] = 0;
        if(iDir != -1) cols[iDir] = 1;
        cursor.addRow(cols);
      }
      return cursor;
    }
    catch(DeleteErrorException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return null;
  }

  /**
   * Runs one search call under the normalized folder path, where empty means the root, and returns
   * only the matches from that call without asking for more pages. Besides the listFiles columns
   * it can fill _path.
   */
  @Override
  public Cursor searchFiles(String docId, String folderId, String[] projection, String query) {
    docId = Utils.getNormalPath(docId, false);
    if(!docId.isEmpty()) docId = "/"+ docId;
    
    int iName = Utils.foundIndex(projection, "_name");
    int iSize = Utils.foundIndex(projection, "_size");
    int iDir = Utils.foundIndex(projection, "_dir");
    int iLModified = Utils.foundIndex(projection, "_last_mod");
    int iPath = Utils.foundIndex(projection, "_path");
    
    Object[] cols;
    try {
      SearchResult result = client.files().search(docId, query);
      MatrixCursor cursor = new MatrixCursor(projection, result.getMatches().size());
      for(SearchMatch match : result.getMatches()) {
        Metadata meta = match.getMetadata();
        if(meta instanceof FileMetadata) {
          FileMetadata file = (FileMetadata) meta;
          cols = new Object[projection.length];
          if(iName != -1) cols[iName] = file.getName();
          if(iSize != -1) cols[iSize] = file.getSize();
          if(iLModified != -1) cols[iLModified] = file.getClientModified().getTime();
          if(iDir != -1) cols[iDir] = 0;
          // _path gets the parent of the match's display path as returned by Utils.getFileParent,
          // so matches from different subfolders can be told apart.
          if(iPath != -1) cols[iPath] = Utils.getFileParent(file.getPathDisplay());
          cursor.addRow(cols);
        }
        else if(meta instanceof FolderMetadata) {
          FolderMetadata folder = (FolderMetadata) meta;
          cols = new Object[projection.length];
          if(iName != -1) cols[iName] = folder.getName();
          if(iSize != -1) cols[iSize] = 0;
          if(iLModified != -1) cols[iLModified] = 0;
          if(iDir != -1) cols[iDir] = 1;
          if(iPath != -1) cols[iPath] = Utils.getFileParent(folder.getPathDisplay());
          cursor.addRow(cols);
        }
      }
      return cursor;
    }
    catch(SearchErrorException ex){
      lastError = ex.getUserMessage().getText();
    }
    catch(DbxException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) { lastError = ex.getMessage(); }
    return null;
  }

  /**
   * context and shortForm are ignored; after a call that cleared lastError and then succeeded,
   * this returns null.
   */
  @Override
  public String getErrorMessage(Context context, boolean shortForm) {
    return lastError;
  }

  @Override
  public int getOptions() {
    return 3;
  }

  @Override
  public int getCapabilities() {
    return 2;
  } 

  @Override
  public boolean supportsFeature(int feature) {
    return CloudProvider.super.supportsFeature(feature);
  }
  
  /**
   * folderName is appended to "/" plus the normalized parent as is, with no separator added here.
   * The result is 0 on success and -1 with lastError set on failure.
   */
  @Override
  public int createFolder(String parentId, String folderId, String folderName) {
    lastError = null;
    try {
      parentId = "/"+ Utils.getNormalPath(parentId, false); 
      client.files().createFolder(parentId + folderName);
      return 0;
    }
    catch(CreateFolderErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int renameFile(String docId, String fileId, String newName) {
    lastError = null;
    
    try {
      // Renaming is a move inside the same folder: the target is the normalized parent of docId
      // with newName appended, and no separator is added here.
      String docPath = "/"+ Utils.getNormalPath(docId, true);
      String docParent = "/"+ Utils.getNormalPath(Utils.getFileParent(docId), false);
      client.files().move(docPath, docParent + newName);
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }
  
  @Override
  public int deleteFile(String docId, String fileId) {
    lastError = null;
    try {
      docId = "/"+ Utils.getNormalPath(docId, true);
      client.files().delete(docId);
      return 0;
    }
    catch(DeleteErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int moveFile(String srcId, String srcFileId, String destParentId, String destFolderId) {
    lastError = null;
    try {
      String srcPath = "/"+ Utils.getNormalPath(srcId, true);
      // The destination keeps the source's file name under the normalized destParentId; srcFileId
      // and destFolderId are not used.
      client.files().move(srcPath, "/" + Utils.getNormalPath(destParentId, false) + Utils.getFileName(srcId));
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int copyFile(String srcId, String srcFileId, String destParentId, String destFolderId){
    lastError = null;
    try {
      String srcPath = "/"+ Utils.getNormalPath(srcId, true);
      // Same path rule as moveFile, but the source stays where it is.
      client.files().copy(srcPath, "/" + Utils.getNormalPath(destParentId, false)+ Utils.getFileName(srcId));
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.getUserMessage().getText();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }
  
  @Override
  public int uploadFile(String parentId, String folderId, String filename, FileInputStream fis, long size) {
    lastError = null;
    try {
      parentId = "/"+ Utils.getNormalPath(parentId, false);
      // The whole stream is sent in one uploadAndFinish call with the given byte count. Any
      // failure, including one while reading fis, gives -1.
      client.files().upload(parentId + filename).uploadAndFinish(fis, size);
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
      return -1;
    }
    return 0;
  }
  
  /**
   * Unlike the other calls this neither clears nor sets lastError, so a failed thumbnail returns
   * null and leaves the previous message in place.
   */
  @Override
  public InputStream openThumbnail(String docId, String fileId) {
    try {
      DbxDownloader<FileMetadata> downloader = client.files().getThumbnail("/"+ Utils.getNormalPath(docId, true));
      // getInputStream throws "This downloader is already closed." for a closed downloader.
      return downloader.getInputStream();
    }
    catch(Exception ex) {
      return null;
    }
  }
  
  @Override
  public Intent handleAuthResult(int resultCode, Activity activity, Intent data){
    // The result is read from AuthActivity.result, not from data; resultCode and data are not used.
    Intent authResult = AuthActivity.result;
    DbxCredential credential;
    if(authResult != null) {
      String token = authResult.getStringExtra("ACCESS_TOKEN");
      String secret = authResult.getStringExtra("ACCESS_SECRET");
      String uid = authResult.getStringExtra("UID");
      // All three extras must be present and non-empty; otherwise no credential is built and the
      // method returns null.
      if(token != null && !"".equals(token) && secret != null && !"".equals(secret)
          && uid != null && !"".equals(uid)) {
        String consumerKey = authResult.getStringExtra("CONSUMER_KEY");
        String refreshToken = authResult.getStringExtra("REFRESH_TOKEN");
        // A missing EXPIRES_AT yields the default -1, which becomes a null expiry, while any value
        // from 0 upward is kept as the expiry time.
        long expiresAt = authResult.getLongExtra("EXPIRES_AT", -1L);
        Long expires = expiresAt >= 0L ? Long.valueOf(expiresAt) : null;
        // The access token is taken from the ACCESS_SECRET extra, CONSUMER_KEY serves as the app
        // key, and no app secret is passed.
        credential = new DbxCredential(secret, expires, refreshToken, consumerKey, null);
      }
      else {
        credential = null;
      }
    }
    else {
      credential = null;
    }
    if(credential == null) {
      return null;
    }
    // The extra holds the credential's string form, the same form connect parses from account.password
    // and writes back after a refresh.
    String token = credential.toString();
    Intent result = new Intent();
    result.putExtra("token", token);
    return result;
  }
  
  @Override
  public void connect(Context context, CloudAccount account)
      throws TokenRefreshedException
  {
    // accountId is assigned before parsing, so it holds the key even when the stored credential
    // cannot be read.
    accountId = account.key;
    DbxCredential credential = null;
    boolean expired = false;
    boolean refreshed = false;
    
    try {
      JsonReader<DbxCredential> reader = DbxCredential.Reader;
      String json = account.password;
      DbxCredential parsed;
      try {
        JsonParser parser = new JsonFactory().createParser(json);
        try {
          parsed = reader.readFully(parser);
        }
        finally {
          parser.close();
        }
      }
      catch(JsonParseException ex) {
        // Jackson parse errors become JsonReadException so the outer catch handles them. An
        // IOException while reading from a String is treated as impossible and rethrown as an
        // assertion error.
        throw JsonReadException.fromJackson(ex);
      }
      catch(IOException ex) {
        throw LangUtil.mkAssert("IOException reading from String", ex);
      }
      // Example: with expiry four minutes away, now plus five minutes is already past it, so
      // expired is true; with ten minutes left it stays false. A credential without an expiry is
      // never refreshed.
      credential = parsed;
      //if an expire time has been specified
      if(credential.getExpiresAt() != null) {
        //refresh 5mins before actual expiration.
        expired = (System.currentTimeMillis() + (5 * 60 * 1000)) > credential.getExpiresAt();
      }
    }
    catch(JsonReadException ex){
      // An unreadable credential ends the method quietly, with client left as any earlier connect
      // set it and no exception for the caller.
      return;
    }
    
    if(expired) {
      try {
        // If the refresh fails the error is dropped, refreshed stays false, and the client below
        // is built with the old credential.
        credential.refresh(requestConfig);
        refreshed = true;
      }
      catch(DbxException ex) { }
    }
    // The client is assigned before the exception below, so it is ready even when the caller
    // receives TokenRefreshedException.
    client = new DbxClientV2(requestConfig, credential);
    
    // the stored token changed, so the caller has to save the account again
    if(refreshed && credential != null) {
      account.password = credential.toString();
      throw new TokenRefreshedException();
    }
  }
  
  /**
   * accountName is not used. The login goes ahead only when exactly one activity handles the db-
   * scheme and it belongs to this app's package: no handler throws, and several handlers show a
   * dialog and stop without starting the login.
   */
  @Override
  public void chooseAccount(Activity activity, String accountName) {
    final Collection<String> scopes = Arrays.asList(
        "account_info.read",
        "files.content.write",
        "files.content.read",
        "sharing.write",
        "sharing.read"
     );
    
    DbxRequestConfig requestConfig = this.requestConfig;
    if(requestConfig == null) {
      throw new IllegalArgumentException("Invalid Dbx requestConfig for PKCE flow.");
    }

    Intent testIntent = new Intent("android.intent.action.VIEW");
    String scheme = "db-".concat("YOUR_DROPBOX_APP_KEY");
    testIntent.setData(Uri.parse(scheme + "://1/connect"));
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(testIntent, 0);
    if(activities.size() == 0) {
      String message = "URI scheme in your app's manifest is not set up correctly. You should have a "
          + AuthActivity.class.getName() + " with the scheme: " + scheme;
      throw new IllegalStateException(message);
    }
    // more than one handler for the scheme means another app may be intercepting the login
    if(activities.size() > 1) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Security alert");
      builder.setMessage("Another app on your phone may be trying to pose as the app you are currently using. The malicious app can't access your account, but linking to Dropbox has been disabled as a precaution. Please contact support@dropbox.com.");
      builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
      builder.show();
    }
    else {
      ResolveInfo info = activities.get(0);
      if((info != null ? info.activityInfo : null) == null
          || !Objects.equals(activity.getPackageName(), info.activityInfo.packageName)) {
        String message = "There must be a " + AuthActivity.class.getName()
            + " within your app's package registered for your URI scheme (" + scheme
            + "). However, it appears that an activity in a different package is registered for that scheme instead. If you have multiple apps that all want to use the same accesstoken pair, designate one of them to do authentication and have the other apps launch it and then retrieve the token pair from it.";
        throw new IllegalStateException(message);
      }
      // The SDK joins the scopes by single spaces: "account_info.read files.content.write
      // files.content.read sharing.write sharing.read", and starts its auth activity for an offline
      // (refreshable) token.
      Auth.startOAuth2PKCE(activity, "YOUR_DROPBOX_APP_KEY", requestConfig, DbxHost.DEFAULT, scopes);
    }
  }
}
