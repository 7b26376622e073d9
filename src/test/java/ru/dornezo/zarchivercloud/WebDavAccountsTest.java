/*
 * Drives RemoteFSProvider through its call, query and openFile entry points against a local WebDAV
 * server, with each test working inside a folder of its own under the root. setUp saves a WebDAV
 * account and creates that folder, and every helper builds its content uri from the current key,
 * so a test switches accounts by reassigning key. bundle and call carry method arguments and
 * results as underscore-named Bundle entries, list and info flatten query cursors into "name dir
 * size" strings, and write uploads a known length and then flushes. Folder names, listings and
 * error texts are checked as the provider reports them.
 */
package ru.dornezo.zarchivercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import app.drive.RemoteFileProvider;

/**
 * WebDAV, Box, 4shared and Yandex Disk accounts through RemoteFSProvider, as the file manager
 * calls it, against the WebDAV server of scripts/server-webdav.sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
public class WebDavAccountsTest {
    static final String DAV = "http://127.0.0.1:8081";
    Context context;
    RemoteFSProvider provider;
    /**
     * Account key read by uri and bundle on every call; reassigning it sends all later calls to
     * the new account.
     */
    String key;
    /**
     * "/t" plus nanoTime, so runs never share a folder; substring(1) is the bare name used for
     * mkdir under "/" and for matching root rows.
     */
    String dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The provider sees every call as coming from the zarchiver package.
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create("ru.dornezo.zarchivercloud").get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        key = account(0, DAV, "dav", "dav-pass");
        dir = "/t" + System.nanoTime();
        // mkdir takes the parent path and the new name in "_name", so this creates dir under the
        // root.
        assertEquals(0, call("mkdir", "/", null, dir.substring(1)));
    }

    /**
     * Returns the key that CloudAccounts.addAccount leaves in account.key, since this method never
     * sets it.
     */
    String account(int type, String url, String user, String password) {
        CloudAccount account = new CloudAccount();
        account.title = "t";
        account.providerType = type;
        account.server = url;
        account.user = user;
        account.password = password;
        CloudAccounts.addAccount(context, account);
        return account.key;
    }

    Uri uri(String path) {
        return new Uri.Builder().scheme("content").authority("ru.dornezo.zarchivercloud").path(path).fragment(key).build();
    }

    /**
     * Returns provider.call's result Bundle; "_uri_to" is null when there is no destination.
     */
    Bundle bundle(String method, String path, String to, String name) {
        Bundle b = new Bundle();
        b.putString("_account", key);
        b.putParcelable("_uri", uri(path));
        b.putParcelable("_uri_to", to == null ? null : uri(to));
        b.putString("_name", name);
        return provider.call(method, null, b);
    }

    /**
     * Tests expect 0 for success and -1 for a failed remove.
     */
    int call(String method, String path, String to, String name) {
        return bundle(method, path, to, name).getInt("_ret");
    }

    /**
     * Reads "_text" of the provider's "error" method right after a failing call, to see the
     * message that failure left.
     */
    String error() {
        return bundle("error", "/", null, null).getString("_text");
    }

    // rows of a listing as "name dir size"
    List<String> list(String path) {
        // Without a selection the query lists the folder's children; a null cursor, as for a
        // missing folder or bad credentials, becomes a null list.
        return rows(provider.query(uri(path), new String[]{"_name", "_dir", "_size", "_last_mod"}, null, null, null));
    }

    List<String> info(String path) {
        // The "get=file" selection returns the row of the path itself, so info(dir) yields the
        // folder's own row.
        return rows(provider.query(uri(path), new String[]{"_name", "_dir", "_size", "_last_mod"}, "get=file", null, null));
    }

    /**
     * Columns follow the projection: 0 name, 1 folder flag, 2 size, 3 last modified, which must be
     * positive on every row. Size is appended only for files, so a 3-byte a.txt gives "a.txt 0 3"
     * and a folder gives "sub dir 1".
     */
    static List<String> rows(Cursor c) {
        if (c == null)
            return null;
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            assertTrue(c.getLong(3) > 0);
            rows.add(c.getString(0) + " " + c.getInt(1) + (c.getInt(1) == 0 ? " " + c.getLong(2) : ""));
        }
        return rows;
    }

    void write(String path, String text) throws Exception {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The mode carries the byte count, "w3" for "abc", so the provider knows the upload length up
     * front; flush runs only after try-with-resources has closed the stream, and must return 0.
     */
    void write(String path, byte[] data) throws Exception {
        ParcelFileDescriptor fd = provider.openFile(uri(path), "w" + data.length);
        try (FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            os.write(data);
        }
        assertEquals(0, call("flush", path, null, null));
    }

    String read(String path) throws Exception {
        return new String(read(path, "r"), StandardCharsets.UTF_8);
    }

    // the file's bytes ("r") or its thumbnail's ("rt"); null where the provider gives none
    byte[] read(String path, String mode) throws Exception {
        // A null descriptor means the provider has nothing for that mode, as with "rt" on a text
        // file.
        ParcelFileDescriptor fd = provider.openFile(uri(path), mode);
        if (fd == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Test
    public void listLeavesOutTheFolderItself() throws Exception {
        assertEquals(0, call("mkdir", dir, null, "sub dir"));
        write(dir + "/a.txt", "abc");
        assertEquals(List.of("a.txt 0 3", "sub dir 1"), sorted(list(dir)));
        assertTrue(list("/").contains(dir.substring(1) + " 1"));
    }

    static List<String> sorted(List<String> rows) {
        rows.sort(null);
        return rows;
    }

    @Test
    public void writeOfGivenLengthReadsBackAndShowsInInfo() throws Exception {
        // The name has a non-ASCII letter and a space; 12 is the UTF-8 byte count of "hello,
        // world".
        write(dir + "/ü x.txt", "hello, world");
        assertEquals("hello, world", read(dir + "/ü x.txt"));
        assertEquals(List.of("ü x.txt 0 12"), info(dir + "/ü x.txt"));
        assertEquals(List.of(dir.substring(1) + " 1"), info(dir));
    }

    @Test
    public void renameCopyMoveRemove() throws Exception {
        write(dir + "/a", "1");
        assertEquals(0, call("mkdir", dir, null, "d"));
        assertEquals(0, call("rename", dir + "/a", null, "b"));
        assertEquals(0, call("copy", dir + "/b", dir + "/d", null));
        // copy puts b into d, then moving the same b into "d/" leaves a single b there and none in
        // dir, so dir lists only "d 1".
        assertEquals(0, call("move", dir + "/b", dir + "/d/", null));
        assertEquals(List.of("d 1"), list(dir));
        assertEquals(List.of("b 0 1"), list(dir + "/d"));
        // Removing a folder that still holds a file returns 0 and leaves dir empty.
        assertEquals(0, call("remove", dir + "/d", null, null));
        assertEquals(List.of(), list(dir));
    }

    @Test
    public void webDavProviderOfTheFlagConstructorLists() throws Exception {
        write(dir + "/a.txt", "abc");
        RemoteFileProvider dav = new RemoteFileProvider(true);
        dav.connect(context, CloudAccounts.loadAccount(context, key));
        // listFiles returns a cursor with the same projection, so rows applies unchanged.
        assertEquals(List.of("a.txt 0 3"), rows(dav.listFiles(dir, null, new String[]{"_name", "_dir", "_size", "_last_mod"})));
    }

    @Test
    public void diskGivesUsedAndFree() {
        Bundle b = bundle("disk", dir, null, null);
        assertEquals(0, b.getInt("_ret"));
        // Both the used and the free byte counts must be positive.
        assertTrue(b.getLong("_used") > 0 && b.getLong("_free") > 0);
    }

    @Test
    public void failuresLeaveTheirText() {
        // A missing folder gives a null listing and the file-not-found text; removing it returns
        // -1.
        assertNull(list(dir + "/missing"));
        assertEquals(context.getString(R.string.error_file_not_found), error());
        assertEquals(-1, call("remove", dir + "/missing", null, null));
        // Same server with a wrong password: a new account whose root listing fails with the
        // auth-needed text.
        key = account(0, DAV, "dav", "wrong");
        assertNull(list("/"));
        assertEquals(context.getString(R.string.error_auth_needed), error());
    }

    @Test
    public void boxAnd4sharedUseTheirFixedHostsOverTls() throws Exception {
        // Types 2 and 5 get no server URL, so the host comes from the type alone; each account can
        // create the same folder name anew.
        key = account(2, null, "dav", "dav-pass");
        assertEquals(0, call("mkdir", "/", null, dir.substring(1)));
        write(dir + "/box.txt", "box");
        assertEquals(List.of("box.txt 0 3"), list(dir));
        key = account(5, null, "dav", "dav-pass");
        assertEquals(0, call("mkdir", "/", null, dir.substring(1)));
        assertTrue(list("/").contains(dir.substring(1) + " 1"));
    }

    @Test
    public void yandexSendsItsToken() throws Exception {
        // Type 1 has no user and keeps the token as its password.
        key = account(1, null, null, "dav-token");
        assertEquals(0, call("mkdir", "/", null, dir.substring(1)));
        write(dir + "/y.txt", "yandex");
        // Copying to "/" puts y.txt at the root; it is read back and removed there.
        assertEquals(0, call("copy", dir + "/y.txt", "/", null));
        assertEquals("yandex", read("/y.txt"));
        assertEquals(0, call("remove", "/y.txt", null, null));
        key = account(1, null, null, "bad-token");
        assertNull(list("/"));
        assertEquals(context.getString(R.string.error_auth_needed), error());
    }

    @Test
    public void yandexThumbnailIsASmallPreviewOfAnImageOnly() throws Exception {
        key = account(1, null, null, "dav-token");
        assertEquals(0, call("mkdir", "/", null, dir.substring(1)));
        // Random pixels from seed 1 give the same poorly compressible 300x200 PNG on every run, so
        // the 100-pixel-wide thumbnail must come out smaller in bytes; a text file gets no
        // thumbnail.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 200; y++)
                image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        write(dir + "/photo.png", png.toByteArray());
        write(dir + "/a.txt", "text");
        byte[] thumbnail = read(dir + "/photo.png", "rt");
        BufferedImage preview = ImageIO.read(new ByteArrayInputStream(thumbnail));
        assertEquals(100, preview.getWidth());
        assertTrue(thumbnail.length < png.size());
        assertNull(read(dir + "/a.txt", "rt"));
    }
}
