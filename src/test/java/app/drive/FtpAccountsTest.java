package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.Comparator;
import java.util.stream.Stream;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.RemoteFSProvider;

/**
 * FTP, FTPS and SFTP accounts (provider type 7) through RemoteFSProvider, as the file manager
 * calls it, against the servers of scripts/server-ftp.sh (run scripts/servers.sh first). Each test
 * works in its own folder under the test user's home, made here on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpAccountsTest {
    /**
     * Ports 2121, 990 and 2222; port 2999, used in refusedPortGivesItsText, refuses connections.
     */
    static final String FTP = "ftp://127.0.0.1:2121", FTPS = "ftps://127.0.0.1:990", SFTP = "sftp://127.0.0.1:2222";
    /**
     * Unlike the Drive test, column 2 here is the size and column 3 the modification time in
     * milliseconds.
     */
    static final String[] COLUMNS = {"_name", "_dir", "_size", "_last_mod"};

    Context context;
    RemoteFSProvider provider;
    /** This test's folder, on disk and as the server path. */
    Path dir;
    String path;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create("ru.dornezo.zarchivercloud").get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        // /srv/ftptest must already exist; the same path serves as the disk path and the remote
        // path.
        dir = Files.createTempDirectory(Path.of("/srv/ftptest"), "t");
        path = dir.toString();
        // The folder is given to ftptest so the servers, logged in as that user, can write in it.
        own(dir);
    }

    @After
    public void tearDown() throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes the contents before their folders, and the test folder itself
            // last.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    /**
     * Each call stores a new account, and addAccount sets its key.
     */
    String account(String url, String password) {
        CloudAccount account = new CloudAccount();
        account.title = url;
        account.providerType = 7;
        account.server = url;
        account.user = "ftptest";
        account.password = password;
        CloudAccounts.addAccount(context, account);
        return account.key;
    }

    String account(String url) {
        return account(url, "ftptest-pw");
    }

    static Uri uri(String key, String path) {
        // There is no item id here: paths alone name the files.
        return new Uri.Builder().scheme("content").authority("ru.dornezo.zarchivercloud").path(path).fragment(key).build();
    }

    Bundle call(String method, String key, String path, String to, String name) {
        Bundle extras = new Bundle();
        extras.putString("_account", key);
        extras.putParcelable("_uri", uri(key, path));
        // _uri_to is left out, rather than put as null, when there is no target.
        if (to != null) {
            extras.putParcelable("_uri_to", uri(key, to));
        }
        extras.putString("_name", name);
        return provider.call(method, null, extras);
    }

    /** A file (or, with null text, a folder) in this test's folder, owned by the test user. */
    Path fixture(String name, String text) throws Exception {
        Path file = dir.resolve(name);
        if (text == null) {
            Files.createDirectories(file);
        } else {
            // Parent folders are made and owned first, so nested fixtures such as to/kept.txt are
            // writable by the servers.
            own(Files.createDirectories(file.getParent()));
            Files.writeString(file, text);
        }
        own(file);
        return file;
    }

    static void own(Path file) throws Exception {
        UserPrincipal user = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("ftptest");
        // Changing the owner needs the rights to do so; otherwise setOwner throws.
        Files.setOwner(file, user);
    }

    @Test
    public void listGivesTheFolderRows() throws Exception {
        fixture("a.txt", "abc");
        fixture("sub", null);
        Cursor cursor = provider.query(uri(account(FTP), path), COLUMNS, null, null, null);
        // Only a.txt and sub come back, in either order, so each row is checked by its name.
        assertEquals(2, cursor.getCount());
        while (cursor.moveToNext()) {
            boolean folder = cursor.getString(0).equals("sub");
            assertEquals(folder ? "sub" : "a.txt", cursor.getString(0));
            assertEquals(folder ? 1 : 0, cursor.getInt(1));
            // A folder's size is 0 and a file's is its byte count, 3 for "abc".
            assertEquals(folder ? 0 : 3, cursor.getLong(2));
        }
    }

    @Test
    public void infoGivesSizeAndDate() throws Exception {
        Path file = fixture("b.bin", "12345");
        Cursor cursor = provider.query(uri(account(SFTP), path + "/b.bin"), COLUMNS, "get=file", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("b.bin", cursor.getString(0));
        assertEquals(0, cursor.getInt(1));
        assertEquals(5, cursor.getLong(2));
        // Compared in whole seconds, with both sides divided by 1000.
        assertEquals(Files.getLastModifiedTime(file).toMillis() / 1000, cursor.getLong(3) / 1000);
    }

    @Test
    public void readGivesTheContent() throws Exception {
        fixture("c.txt", "read over implicit TLS");
        ParcelFileDescriptor fd = provider.openFile(uri(account(FTPS), path + "/c.txt"), "r");
        // Robolectric's pipe is a file that the copy thread fills: read on until all has come
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            // Up to 100 reads 50 ms apart, until the 22 bytes of the text have arrived.
            for (int i = 0; i < 100 && data.size() < 22; i++, Thread.sleep(50)) {
                data.write(in.readAllBytes());
            }
        }
        assertEquals("read over implicit TLS", data.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void writeStoresTheGivenLength() throws Exception {
        String key = account(FTPS);
        byte[] data = "written bytes".getBytes(StandardCharsets.UTF_8);
        // Mode w13 gives the upload length, the byte count of the text.
        ParcelFileDescriptor fd = provider.openFile(uri(key, path + "/d.txt"), "w" + data.length);
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            out.write(data);
        }
        // flush returns 0 and the server file then holds the text.
        assertEquals(0, call("flush", key, path + "/d.txt", null, null).getInt("_ret"));
        assertEquals("written bytes", Files.readString(dir.resolve("d.txt")));
    }

    @Test
    public void mkdirMakesTheFolder() {
        // _uri is the parent and _name the new folder.
        assertEquals(0, call("mkdir", account(FTP), path, null, "made").getInt("_ret"));
        assertTrue(Files.isDirectory(dir.resolve("made")));
    }

    @Test
    public void renameKeepsTheFolder() throws Exception {
        fixture("old.txt", "x");
        assertEquals(0, call("rename", account(SFTP), path + "/old.txt", null, "new.txt").getInt("_ret"));
        assertFalse(Files.exists(dir.resolve("old.txt")));
        assertEquals("x", Files.readString(dir.resolve("new.txt")));
    }

    @Test
    public void removeDeletesTheFile() throws Exception {
        fixture("gone.txt", "x");
        assertEquals(0, call("remove", account(FTPS), path + "/gone.txt", null, null).getInt("_ret"));
        assertFalse(Files.exists(dir.resolve("gone.txt")));
    }

    @Test
    public void copyPutsTheFileIntoTheFolder() throws Exception {
        fixture("e.txt", "copied");
        fixture("to/kept.txt", "kept");
        // _uri_to names the target folder: the copy keeps its name, the source stays and kept.txt
        // is untouched.
        assertEquals(0, call("copy", account(SFTP), path + "/e.txt", path + "/to", null).getInt("_ret"));
        assertEquals("copied", Files.readString(dir.resolve("e.txt")));
        assertEquals("copied", Files.readString(dir.resolve("to/e.txt")));
        assertEquals("kept", Files.readString(dir.resolve("to/kept.txt")));
    }

    @Test
    public void movePutsTheFileIntoTheFolder() throws Exception {
        fixture("f.txt", "moved");
        fixture("to/kept.txt", "kept");
        // As with copy, except that the source is gone afterwards.
        assertEquals(0, call("move", account(FTP), path + "/f.txt", path + "/to", null).getInt("_ret"));
        assertFalse(Files.exists(dir.resolve("f.txt")));
        assertEquals("moved", Files.readString(dir.resolve("to/f.txt")));
        assertEquals("kept", Files.readString(dir.resolve("to/kept.txt")));
    }

    /** FTP reports a refused login itself; SFTP's comes from JSch one cause further down. */
    @Test
    public void wrongPasswordGivesTheAuthenticationText() {
        String auth = context.getString(R.string.error_auth_needed);
        for (String url : new String[]{FTP, SFTP}) {
            String key = account(url, "wrong");
            // A refused login returns -2 and makes no folder, as the check at the end shows.
            assertEquals(-2, call("mkdir", key, path, null, "never").getInt("_ret"));
            // The URL is the assertion message, so a failure shows which protocol gave a different
            // text.
            assertEquals(url, auth, call("error", key, path, null, null).getString("_text"));
        }
        assertFalse(new File(path, "never").exists());
    }

    @Test
    public void refusedPortGivesItsText() {
        for (String url : new String[]{"ftp://127.0.0.1:2999", "sftp://127.0.0.1:2999"}) {
            String key = account(url);
            // A failed connection gives a null cursor, and the error text is the connection's own
            // message rather than a resource string.
            assertEquals(null, provider.query(uri(key, path), COLUMNS, null, null, null));
            assertEquals(url, "Connection refused", call("error", key, path, null, null).getString("_text"));
        }
    }
}
