/*
 * Connects a remote file provider to a WebDAV endpoint using an access token, opens an OAuth
 * sign-in screen and reads the token back from it, and copies files and fetches previews through
 * the shared client. connect must run before copyFile or openThumbnail, because it sets basePath
 * and installs the token on the client those calls use. copyFile reports failures through its
 * return value and the inherited rootOrError and errorCode fields.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.thegrizzlylabs.sardineandroid.impl.AuthenticationInterceptor;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

import accounts.CloudAccount;

import signin.MultiService;

import ru.dornezo.zarchivercloud.OAuthActivity;
import ru.dornezo.zarchivercloud.Utils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class YandexDiskStorage extends RemoteFileProvider
{
	public YandexDiskStorage(int kind)
	{
		super( kind );
	}

	@Override
	public int getCapabilities()
	{
		return 2;
	}

	@Override
	public int getOptions()
	{
		return 1;
	}

	@Override
	public void connect(Context context, CloudAccount account)
	{
		// accountName, protocolType and basePath are inherited state that later calls read;
		// copyFile builds both of its URLs from basePath.
		accountName = account.key;
		protocolType = 1;
		basePath = "https://webdav.yandex.ru";
		String token = account.password;
		// client must be a MultiService whose delegate is an OkHttpClient, or these casts throw
		// ClassCastException.
		MultiService service = (MultiService) client;
		OkHttpClient.Builder builder = ( (OkHttpClient) service.delegate ).newBuilder();
		// OkHttp returns the builder's own mutable interceptor list, so adding to it changes the
		// chain of the next client built from this builder.
		List entries = builder.interceptors();
		Iterator iterator = entries.iterator();
		// update the existing credentials entry or append a new one
		while( true )
		{
			if( !iterator.hasNext() )
			{
				AuthenticationInterceptor credentials = new AuthenticationInterceptor();
				// In both branches user is set to null, so the token is the only credential value
				// the entry holds.
				credentials.user = null;
				credentials.secret = token;
				entries.add( credentials );
				break;
			}
			Interceptor entry = (Interceptor) iterator.next();
			// Only the first AuthenticationInterceptor is changed; any later ones keep their values.
			if( entry instanceof AuthenticationInterceptor )
			{
				AuthenticationInterceptor credentials = (AuthenticationInterceptor) entry;
				credentials.user = null;
				credentials.secret = token;
				break;
			}
		}
		// The builder's changes reach the client only once a new client is built from it and
		// assigned here.
		service.delegate = builder.build();
	}

	@Override
	public void chooseAccount(Activity activity, String accountName)
	{
		Intent intent = new Intent( activity, OAuthActivity.class );
		intent.putExtra( "title", "Yandex Disk" );
		intent.putExtra( "url", "https://oauth.yandex.ru/authorize?response_type=token&client_id=YOUR_CLIENT_ID&redirect_uri=" + Uri
			.encode( "http://localhost" ) + "&display=popup&force_confirm=yes" );
		// The sign-in result comes back to the activity's onActivityResult under request code 100.
		activity.startActivityForResult( intent, 100 );
	}

	@Override
	public Intent handleAuthResult(int resultCode, Activity activity, Intent data)
	{
		// A failed or cancelled sign-in, or one with no token extra, yields null; otherwise the
		// same intent comes back with its token extra in place.
		if( resultCode != Activity.RESULT_OK )
			return null;
		final String token = data.getStringExtra( "token" );
		if( token == null )
			return null;
		data.putExtra( "token", token );
		return data;
	}

	@Override
	public InputStream openThumbnail(String path, String fileId)
	{
		// The path goes through Utils.getNormalPath, and a query asking for an XS preview is
		// appended before the download.
		return downloadFile( Utils.getNormalPath( path, true ) + "?preview&size=XS", null );
	}

	@Override
	public int copyFile(String path, String fileId, String targetFolder, String targetId)
	{
		// Cleared first so that a successful copy leaves no earlier error message behind.
		rootOrError = null;
		// The copy keeps the source file's name inside the target folder; 5000 is passed through
		// as copy's last argument.
		try
		{
			( (MultiService) client ).copy( Utils.getUrl( basePath + "/" + path ),
				Utils.getUrl( basePath + "/" + Utils.getNormalPath( targetFolder, false ) + Utils.getFileName( path ) ), 5000 );
			return 0;
		}
		catch( SardineException e )
		{
			// An error response from the server stores its phrase and then falls through to the
			// final return of -1.
			rootOrError = e.getResponsePhrase();
		}
		catch( Exception e )
		{
			// A socket timeout is reported as success with rootOrError left null. SardineException
			// keeps the previous errorCode, while other failures reset it to 0.
			if( !( e instanceof SocketTimeoutException ) )
			{
				errorCode = 0;
				rootOrError = e.getLocalizedMessage();
				return -1;
			}
			return 0;
		}
		return -1;
	}

}
