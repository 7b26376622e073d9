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

import charsets.CharsetConstants;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.internal.auth.o_2;
import com.google.android.gms.internal.auth.p_2;

import core.Downloader;
import core.DropboxException;
import core.Host;
import core.RequestConfig;

import credentials.Credential;

import dialogs.DismissListener;

import files.CreateFolderErrorException;
import files.DownloadErrorException;
import files.FileMetadata;
import files.FolderMetadata;
import files.ListFolderErrorException;
import files.ListFolderResult;
import files.Metadata;
import files.MetadataErrorException;
import files.RelocationErrorException;
import files.SearchErrorException;
import files.SearchMatch;
import files.SearchResult;
import files.UserRequests;

import http.DefaultRequestor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import json.JsonDecodeException;
import json.JsonDecoder;

import jsoncore.TokenParseException;
import jsoncore.TokenParser;

import jsonimpl.TextParser;

import lang.Failures;

import oauth.AuthRequest;

import support.FeatureSupport;

import tokens.AccessMode;

import users.IndividualAllocation;
import users.SpaceAllocation;
import users.SpaceUsage;

/**
 * Failed calls return null or -1, and most leave the message in lastError, which getDisplayName
 * hands back.
 */
public final class DropboxDocumentProvider implements CloudProvider
{
  public o_2 client;
  public String lastError;
  public String accountId;
  public final RequestConfig requestConfig = new RequestConfig(DefaultRequestor.INSTANCE);
  
  @Override
  public StorageQuota getStorageQuota(String rootId)
  {
    lastError = null;
    try {
      SpaceUsage result = ((UserRequests) client.g).getSpaceUsage();
      SpaceAllocation storage = result.allocation;
      // Only an individual allocation yields a quota. Team, other or unknown tags throw below and
      // end as a null result with lastError set.
      if (storage.tag == 1) {
        IndividualAllocation allocation = storage.individual;
        return new StorageQuota(result.used, allocation.allocated);
      }
      String tagName;
      switch (storage.tag) {
        case 1:
          tagName = "INDIVIDUAL";
          break;
        case 2:
          tagName = "TEAM";
          break;
        case 3:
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
  
  @Override
  public InputStream downloadFile(String docId, String rootId) {
    lastError = null;
    try {
      // Nothing here closes the returned stream; the caller gets it open.
      Downloader downloader = ((UserRequests) client.f).download("/"+ p_2.t(docId, true));
      if (downloader.closed) {
        throw new IllegalStateException("This downloader is already closed.");
      }
      return downloader.stream;
    }
    catch(DownloadErrorException ex) {
      lastError = ex.error.text;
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
  
  @Override
  public MatrixCursor listFiles(String parentId, String rootId, String[] projection) {
    // The root stays an empty path; any other folder gets a leading slash.
    parentId = p_2.t(parentId, false);
    if(!parentId.isEmpty()) parentId = "/"+ parentId;
    
    int iName = p_2.p("_name", projection);
    int iSize = p_2.p("_size", projection);
    int iDir = p_2.p("_dir", projection);
    int iLModified = p_2.p("_last_mod", projection);
    Object[] cols;
    
    try {
      ListFolderResult result = ((UserRequests) client.f).listFolder(parentId);
      MatrixCursor cr = null;
      do {
        if(cr == null) {
          // Sized for the first page only; rows from later pages are still added.
          cr = new MatrixCursor(projection, result.entries.size());
        }
        // Entries that are neither files nor folders get no row. An index of -1 means the column
        // is not in projection and is left unset.
        for(Metadata meta : result.entries) {
          if(meta instanceof FileMetadata) {
            FileMetadata f = (FileMetadata) meta;
            cols = new Object[projection.length];
            if(iName != -1) cols[iName] = f.name;
            if(iSize != -1) cols[iSize] = f.size;
            if(iLModified != -1) cols[iLModified] = f.modified.getTime();
            if(iDir != -1) cols[iDir] = 0;
            cr.addRow(cols);
          }
          else if(meta instanceof FolderMetadata) {
            FolderMetadata d = (FolderMetadata) meta;
            cols = new Object[projection.length];
            if(iName != -1) cols[iName] = d.name;
            if(iSize != -1) cols[iSize] = 0;
            if(iLModified != -1) cols[iLModified] = 0;
            if(iDir != -1) cols[iDir] = 1;
            cr.addRow(cols);
          }
        }
        // Pages keep coming until hasMore is false, each fetched with the previous page's cursor.
        if(!result.hasMore) break;
        result = ((UserRequests) client.f).listFolderContinue(result.cursor);
      } while(true);
      return cr;
    }
    catch(ListFolderErrorException ex) {
      lastError = ex.error.text;
    }
    catch(DropboxException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) { }
    return null;
  }
  
  @Override
  public MatrixCursor queryFile(String docId, String rootId, String[] projection) {
    Object[] cols;
    
    int iName = p_2.p("_name", projection);
    int iSize = p_2.p("_size", projection);
    int iDir = p_2.p("_dir", projection);
    int iLModified = p_2.p("_last_mod", projection);
    lastError = null;
    try {
      // Unlike listFiles, the root is not special-cased here: the path always starts with "/".
      docId = "/"+ p_2.t(docId, true);
      Metadata f = ((UserRequests) client.f).getMetadata(docId);
      MatrixCursor cr = new MatrixCursor(projection, 1);
      if(f instanceof FileMetadata) {
        FileMetadata fm = (FileMetadata) f;
        cols = new Object[projection.length];
        if(iName != -1) cols[iName] = fm.name;
        if(iSize != -1) cols[iSize] = fm.size;
        if(iLModified != -1) cols[iLModified] = fm.modified.getTime();
        if(iDir != -1) cols[iDir] = 0;
        cr.addRow(cols);
      }
      else {   // anything that is not a file is listed as a folder
        cols = new Object[projection.length];
        if(iName != -1) cols[iName] = f.getName();
        if(iSize != -1) cols[iSize] = 0;
        if(iLModified != -1) cols[iLModified] = 0;
        if(iDir != -1) cols[iDir] = 1;
        cr.addRow(cols);
      }
      return cr;
    }
    catch(MetadataErrorException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return null;
  }

  @Override
  public Cursor searchFiles(String docId, String rootId, String[] projection, String searchStr) {
    // Same root handling as listFiles: an empty id stays empty, anything else gets a leading
    // slash.
    docId = p_2.t(docId, false);
    if(!docId.isEmpty()) docId = "/"+ docId;
    
    int iName = p_2.p("_name", projection);
    int iSize = p_2.p("_size", projection);
    int iDir = p_2.p("_dir", projection);
    int iLModified = p_2.p("_last_mod", projection);
    int iPath = p_2.p("_path", projection);
    
    Object[] cols;
    try {
      SearchResult result = ((UserRequests) client.f).search(docId, searchStr);
      MatrixCursor cr = new MatrixCursor(projection, result.matches.size());
      for(SearchMatch mo : result.matches) {
        Metadata meta = mo.metadata;
        if(meta instanceof FileMetadata) {
          FileMetadata f = (FileMetadata) meta;
          cols = new Object[projection.length];
          if(iName != -1) cols[iName] = f.name;
          if(iSize != -1) cols[iSize] = f.size;
          if(iLModified != -1) cols[iLModified] = f.modified.getTime();
          if(iDir != -1) cols[iDir] = 0;
          if(iPath != -1) cols[iPath] = p_2.s(f.path);
          cr.addRow(cols);
        }
        else if(meta instanceof FolderMetadata) {
          FolderMetadata d = (FolderMetadata) meta;
          cols = new Object[projection.length];
          if(iName != -1) cols[iName] = d.name;
          if(iSize != -1) cols[iSize] = 0;
          if(iLModified != -1) cols[iLModified] = 0;
          if(iDir != -1) cols[iDir] = 1;
          if(iPath != -1) cols[iPath] = p_2.s(d.path);
          cr.addRow(cols);
        }
      }
      return cr;
    }
    catch(SearchErrorException ex){
      lastError = ex.error.text;
    }
    catch(DropboxException ex) {
      lastError = ex.getLocalizedMessage();
    }
    catch(Exception ex) { }
    return null;
  }

  @Override
  public String getDisplayName(Context context, boolean summary) {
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
    return FeatureSupport.supports(this, feature);
  }
  
  @Override
  public int createFolder(String parentId, String rootId, String folderName) {
    lastError = null;
    try {
      // folderName is appended directly, with no separator added here. Returns 0 on success and -1
      // on failure.
      parentId = "/"+ p_2.t(parentId, false); 
      ((UserRequests) client.f).createFolder(parentId + folderName);
      return 0;
    }
    catch(CreateFolderErrorException ex) {
      lastError = ex.error.text;
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int renameFile(String docId, String rootId, String newName) {
    lastError = null;
    
    try {
      String docPath = "/"+ p_2.t(docId, true);
      // The new path is docParent followed directly by newName.
      String docParent = "/"+ p_2.t(p_2.s(docId), false);
      ((UserRequests) client.f).move(docPath, docParent + newName);
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.error.text;
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }
  
  @Override
  public int deleteFile(String docId, String rootId) {
    lastError = null;
    try {
      docId = "/"+ p_2.t(docId, true);
      ((UserRequests) client.f).delete(docId);
      return 0;
    }
    catch(MetadataErrorException ex) {
      lastError = ex.error.text;
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int moveFile(String srcId, String rootId, String destParentId, String srcParentId) {
    lastError = null;
    try {
      String srcPath = "/"+ p_2.t(srcId, true);
      ((UserRequests) client.f).move(srcPath, "/" + p_2.t(destParentId, false) + p_2.r(srcId));
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.error.text;
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }

  @Override
  public int copyFile(String srcId, String rootId, String destParentId, String srcParentId){
    lastError = null;
    try {
      String srcPath = "/"+ p_2.t(srcId, true);
      ((UserRequests) client.f).copy(srcPath, "/" + p_2.t(destParentId, false)+ p_2.r(srcId));
      return 0;
    }
    catch(RelocationErrorException ex) {
      lastError = ex.error.text;
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return -1;
  }
  
  @Override
  public int uploadFile(String parentId, String hostId, String filename, FileInputStream fis, long size) {
    lastError = null;
    try {
      parentId = "/"+ p_2.t(parentId, false);
      ((UserRequests) client.f).upload(parentId + filename).uploadAndFinish(fis, size);
    }
    catch(Exception ex) {
      lastError = ex.getMessage();
    }
    return 0;
  }
  
  @Override
  public InputStream openThumbnail(String docId, String rootId) {
    // Any error yields null, and lastError is left unchanged.
    try {
      Downloader downloader = ((UserRequests) client.f).getThumbnail("/"+ p_2.t(docId, true));
      if (downloader.closed) {
        throw new IllegalStateException("This downloader is already closed.");
      }
      return downloader.stream;
    }
    catch(Exception ex) {
      return null;
    }
  }
  
  @Override
  public Intent handleAuthResult(int resultCode, Activity activity, Intent data){
    // The result is read from AuthActivity.c, not from data; resultCode and data are not used.
    Intent authResult = AuthActivity.c;
    Credential accessToken;
    if(authResult != null) {
      String token = authResult.getStringExtra("ACCESS_TOKEN");
      String secret = authResult.getStringExtra("ACCESS_SECRET");
      String uid = authResult.getStringExtra("UID");
      // Token, secret and uid must all be present and non-empty, or no credential is built and
      // null is returned.
      if(token != null && !"".equals(token) && secret != null && !"".equals(secret)
          && uid != null && !"".equals(uid)) {
        String consumerKey = authResult.getStringExtra("CONSUMER_KEY");
        String refreshToken = authResult.getStringExtra("REFRESH_TOKEN");
        long expiresAt = authResult.getLongExtra("EXPIRES_AT", -1L);
        // A missing EXPIRES_AT reads as -1 and becomes a null expiry, so connect never refreshes
        // this credential early.
        Long expires = expiresAt >= 0L ? Long.valueOf(expiresAt) : null;
        accessToken = new Credential(secret, expires, refreshToken, consumerKey, null);
      }
      else {
        accessToken = null;
      }
    }
    else {
      accessToken = null;
    }
    if(accessToken == null) {
      return null;
    }
    // The extra holds the credential's string form, the same form connect parses from account.root
    // and writes back after a refresh.
    String token = accessToken.toString();
    Intent result = new Intent();
    result.putExtra("token", token);
    return result;
  }
  
  @Override
  public void connect(Context context, CloudAccount account)
      throws TokenRefreshedException
  {
    accountId = account.key;
    Credential accessToken = null;
    boolean expired = false;
    boolean refreshed = false;
    
    // A JSON decode failure returns without creating a client, so client keeps whatever value it
    // had before.
    try {
      JsonDecoder reader = Credential.READER;
      String json = account.root;
      Object parsed;
      try {
        TokenParser parser = JsonDecoder.FACTORY.createParser(json);
        try {
          parsed = reader.read(parser);
        }
        finally {
          ((TextParser) parser).close();
        }
      }
      catch(TokenParseException ex) {
        throw JsonDecodeException.fromParseException(ex);
      }
      catch(IOException ex) {
        // Parsing a String is not expected to raise IOException, so it is reported as unexpected
        // rather than as bad JSON.
        throw Failures.unexpected("IOException reading from String", ex);
      }
      accessToken = (Credential) parsed;
      //if an expire time has been specified
      if(accessToken.expiresAt != null) {
        //refresh 5mins before actual expiration.
        expired = (System.currentTimeMillis() + (5 * 60 * 1000)) > accessToken.expiresAt;
      }
    }
    catch(JsonDecodeException ex){
      return;
    }
    
    if(expired) {
      try {
        // A failed refresh is ignored; the client is still built with the old credential.
        accessToken.refresh(requestConfig);
        refreshed = true;
      }
      catch(DropboxException ex) { }
    }
    // The client is set before the exception below, so the connection is usable even when
    // TokenRefreshedException is thrown.
    client = new o_2(requestConfig, accessToken);
    
    // the stored token changed, so the caller has to save the account again
    if(refreshed && accessToken != null) {
      account.root = accessToken.toString();
      throw new TokenRefreshedException();
    }
  }
  
  @Override
  public void chooseAccount(Activity activity, String redirectUri) {
    final Collection<String> scopes = Arrays.asList(
        "account_info.read",
        "files.content.write",
        "files.content.read",
        "sharing.write",
        "sharing.read"
     );
    
    RequestConfig requestConfig = this.requestConfig;
    if(requestConfig == null) {
      throw new IllegalArgumentException("Invalid Dbx requestConfig for PKCE flow.".toString());
    }
    Object authActivityState = AuthActivity.b;

    // Probes the URI scheme the auth activity must register. Exactly one handler, from this app's
    // package, is required.
    Intent testIntent = new Intent("android.intent.action.VIEW");
    String scheme = "db-".concat("YOUR_DROPBOX_APP_KEY");
    testIntent.setData(Uri.parse(scheme + "://1/connect"));
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(testIntent, 0);
    // With no handler the manifest lacks the auth activity for this scheme. This throws instead of
    // going into lastError.
    if(activities.size() == 0) {
      String message = "URI scheme in your app's manifest is not set up correctly. You should have a "
          + AuthActivity.class.getName() + " with the scheme: " + scheme;
      throw new IllegalStateException(message.toString());
    }
    // more than one handler for the scheme means another app may be intercepting the login
    if(activities.size() > 1) {
      // With several handlers, only the alert is shown and the auth activity is never started.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle("Security alert");
      builder.setMessage("Another app on your phone may be trying to pose as the app you are currently using. The malicious app can't access your account, but linking to Dropbox has been disabled as a precaution. Please contact support@dropbox.com.");
      builder.setPositiveButton("OK", new DismissListener());
      builder.show();
    }
    else {
      ResolveInfo info = activities.get(0);
      String scope = null;
      // A single handler from another package is refused as well.
      if((info != null ? info.activityInfo : null) == null
          || !Objects.equals(activity.getPackageName(), info.activityInfo.packageName)) {
        String message = "There must be a " + AuthActivity.class.getName()
            + " within your app's package registered for your URI scheme (" + scheme
            + "). However, it appears that an activity in a different package is registered for that scheme instead. If you have multiple apps that all want to use the same accesstoken pair, designate one of them to do authentication and have the other apps launch it and then retrieve the token pair from it.";
        throw new IllegalStateException(message.toString());
      }
      if(scopes != null) {
        Charset charset = CharsetConstants.DEFAULT;
        // Scopes are joined by single spaces: "account_info.read files.content.write
        // files.content.read sharing.write sharing.read".
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for(String item : scopes) {
          if(count > 0) {
            builder.append(" ");
          }
          builder.append(item);
          count++;
        }
        scope = builder.toString();
      }
      AuthActivity.d = new AuthRequest(AccessMode.DEFAULT, requestConfig, Host.DEFAULT, scope);
      activity.startActivity(new Intent(activity, AuthActivity.class));
    }
  }
}
