/*
 * Drives RemoteFSProvider over a WebDAV account on a local server, whose files are also reached on
 * disk under /srv/webdav/data/plain. setUp stores the account and makes a fresh folder, named from
 * System.nanoTime, through the provider's mkdir, so runs do not share files. list queries that
 * folder with one flag string as selection arguments, and names reads the names from the cursor.
 */
package ru.dornezo.zarchivercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import accounts.CloudAccount;
import accounts.CloudAccounts;

/**
 * The provider core as the file manager calls it, over a WebDAV account on the server of
 * scripts/server-webdav.sh (its folder /srv/webdav/data/plain is the account's root).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
public class RemoteFSProviderTest {
    Context context;
    RemoteFSProvider provider;
    String key;
    String dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create(HostExample.AUTHORITY).get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver.pro");
        CloudAccount account = new CloudAccount();
        account.title = "dav";
        account.server = "http://127.0.0.1:8081";
        account.user = "dav";
        account.password = "dav-pass";
        CloudAccounts.addAccount(context, account);
        key = account.key;
        dir = "/core" + System.nanoTime();
        // The name passed is dir without its leading slash, created under the account's root.
        assertEquals(0, provider.call("mkdir", null, HostExample.extras(key, HostExample.uri("/", key), null, dir.substring(1))).getInt("_ret"));
    }

    List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        // Rewinding lets names read a cursor whatever its current position.
        c.moveToPosition(-1);
        while (c.moveToNext()) names.add(c.getString(0));
        return names;
    }

    List<String> list(String flags) {
        // Flag "1" is answered from the cached listing and "3" fetches it again, as the cache test
        // shows.
        return names(provider.query(HostExample.uri(dir, key), HostExample.columns(), null, new String[]{flags}, null));
    }

    @Test
    public void accountsListFillsOnlyNameAndId() {
        // The columns are asked in an unusual order; only _name and _id are filled, so _size comes
        // back null.
        Cursor c = provider.query(HostExample.uri("/", key), new String[]{"_size", "_id", "_name"}, "get=accounts", null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertNull(c.getString(0));
        assertEquals(key, c.getString(1));
        assertEquals("dav", c.getString(2));
    }

    @Test
    public void listingIsServedFromTheCacheUntilRefreshed() throws Exception {
        assertEquals(List.of(), list("1"));
        // The file is created on disk, outside the provider, so the cached empty listing is now
        // stale.
        new File("/srv/webdav/data/plain" + dir, "new.txt").createNewFile();
        assertEquals(List.of(), list("1"));
        // Flag "3" fetches the folder again and updates the cache, so a later flag "1" sees the
        // new file too.
        assertEquals(List.of("new.txt"), list("3"));
        assertEquals(List.of("new.txt"), list("1"));
    }

    @Test
    public void otherCallersGetNothing() throws Exception {
        new File("/srv/webdav/data/plain" + dir, "a.txt").createNewFile();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("com.example.other");
        // A caller outside the accepted packages gets null from query, call and openFile, even for
        // an existing file.
        assertNull(provider.query(HostExample.uri(dir, key), HostExample.columns(), null, null, null));
        assertNull(provider.query(HostExample.uri("/", key), HostExample.columns(), "get=accounts", null, null));
        assertNull(provider.call("mkdir", null, HostExample.extras(key, HostExample.uri(dir, key), null, "x")));
        assertNull(provider.openFile(HostExample.uri(dir + "/a.txt", key), "r"));
        assertNull(provider.openFile(HostExample.uri(dir + "/b.txt", key), "w1"));
    }

    @Test
    public void flushWaitsForTheUploadAndDropsTheCachedFolder() throws Exception {
        assertEquals(List.of(), list("1"));
        ParcelFileDescriptor fd = provider.openFile(HostExample.uri(dir + "/up.txt", key), "w5");
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            out.write("hello".getBytes());
        }
        Bundle flushed = provider.call("flush", null, HostExample.extras(key, HostExample.uri(dir + "/up.txt", key), null, null));
        assertEquals(0, flushed.getInt("_ret"));
        assertEquals("hello", Files.readString(new File("/srv/webdav/data/plain" + dir, "up.txt").toPath()));
        // Flag "1" already lists up.txt, so after the upload the cached folder was dropped.
        assertEquals(List.of("up.txt"), list("1"));
    }

    @Test
    public void storedAccountRoundTripsEncrypted() {
        CloudAccount account = CloudAccounts.loadAccount(context, key);
        assertEquals("http://127.0.0.1:8081", account.server);
        assertEquals("dav", account.user);
        assertEquals("dav-pass", account.password);
        SharedPreferences prefs = context.getSharedPreferences("ZArchiverCloud", 0);
        // The stored preference differs from the plain password, so it is not kept in clear text.
        assertNotEquals("dav-pass", prefs.getString("ppwd" + key, null));
        // Profiles reads the same stored account, and a change saved through it is seen by
        // CloudAccounts.
        Profiles.Profile profile = Profiles.get(context, key);
        assertEquals("dav-pass", profile.mPwd);
        profile.mPwd = "changed";
        assertTrue(Profiles.save(context, profile));
        assertEquals("changed", CloudAccounts.loadAccount(context, key).password);
    }
}
