/*
 * Drives RemoteFSProvider through query, openFile and call for two account types, 4 and 8. Each
 * type is backed by a MailRuServer or MediaFireServer serving its own temporary folder, and each
 * outcome is checked in that folder on disk. setUp runs before every test: it starts both servers,
 * seeds docs/a.txt holding "hello" and the empty folder docs/old in each root, builds the provider
 * with an accepted calling package, and stores one signed-in account per type. The helpers turn a
 * key and path into a HostExample URI, wrap provider.call, flatten a cursor into sorted strings
 * and read a descriptor to bytes. Most tests loop over both account keys and expect the same
 * result from each.
 */
package ru.dornezo.zarchivercloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import app.mediafire.InvalidTokenException;
import app.mediafire.MediaFireClient;
import ru.dornezo.zarchivercloud.lib.MailRuCloud;
import stubs.mailru.MailRuServer;
import stubs.mediafire.MediaFireServer;

/**
 * Mail.ru (type 4) and MediaFire (type 8) accounts, each job through RemoteFSProvider as the file
 * manager calls it, against the stand-in servers working on a temporary folder each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
public class MailRuMediaFireAccountsTest {
    /**
     * USER and PASSWORD are both the servers' credentials and the stored account's, so the sign-in
     * in setUp and a later renewal from the stored fields can succeed.
     */
    static final String USER = "user@mail.ru", PASSWORD = "secret";
    /**
     * rows reads these by position: 0 is the name, 1 the folder flag, 2 the size and 3 a path that
     * may be null.
     */
    static final String[] COLUMNS = {"_name", "_dir", "_size", "_path"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    RemoteFSProvider provider;
    /**
     * The folders each server serves from, so assertions can read the result of a provider call
     * straight from disk.
     */
    File mailRoot, fireRoot;
    /**
     * Account keys returned by account, one per provider type, passed in every URI and extras
     * bundle.
     */
    String mail, fire;

    @Before
    public void setUp() throws Exception {
        mailRoot = tmp.newFolder();
        fireRoot = tmp.newFolder();
        MailRuServer.start(mailRoot, USER, PASSWORD);
        MediaFireServer.start(fireRoot, USER, PASSWORD);
        // Both servers serve these roots live, so files written after start are still seen: a.txt
        // is 5 bytes and old stays empty.
        for (File root : new File[]{mailRoot, fireRoot}) {
            new File(root, "docs/old").mkdirs();
            Files.writeString(new File(root, "docs/a.txt").toPath(), "hello");
        }
        // The calling package is set right after creation, since the provider answers callers it
        // does not accept with null.
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create(HostExample.AUTHORITY).get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        // The login result, a session token, is stored as the account's server field.
        mail = account(4, MailRuCloud.login(USER, PASSWORD));
        fire = account(8, MediaFireClient.login(USER, PASSWORD));
    }

    // Stored as the add-account dialog stores a sign-in's result (feature 16: token, user, password).
    String account(int type, String token) {
        CloudAccount account = new CloudAccount();
        account.title = "t" + type;
        account.providerType = type;
        // The user and password are kept beside the token so that an expired token can be renewed
        // without the user.
        account.server = token;
        account.user = USER;
        account.password = PASSWORD;
        CloudAccounts.addAccount(RuntimeEnvironment.getApplication(), account);
        // The key is filled in by addAccount, so it is read only after the call.
        return account.key;
    }

    static Uri uri(String key, String path) {
        // A null path gives a null URI, so calls with no target, such as error, send none.
        return path == null ? null : HostExample.uri(path, key);
    }

    Bundle call(String method, String key, String path, String to, String name) {
        return provider.call(method, null, HostExample.extras(key, uri(key, path), uri(key, to), name));
    }

    int ret(String method, String key, String path, String to, String name) {
        // Zero means success; other values are the provider's error codes, as errorText shows.
        return call(method, key, path, to, name).getInt("_ret");
    }

    List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getLong(2) + (c.isNull(3) ? "" : " " + c.getString(3)));
        c.close();
        // Sorting makes the comparison independent of the order in which a server lists entries.
        rows.sort(null);
        return rows;
    }

    byte[] read(String key, String path, String mode) throws Exception {
        ParcelFileDescriptor fd = provider.openFile(uri(key, path), mode);
        // A missing file or a thumbnail that cannot be made gives no descriptor, so the helper
        // returns null rather than throwing.
        if (fd == null)
            return null;
        // Buffered: a pipe's own readAllBytes seeks, which a pipe cannot.
        try (InputStream in = new java.io.BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(fd))) {
            return in.readAllBytes();
        }
    }

    String text(File root, String path) throws Exception {
        return Files.readString(new File(root, path).toPath());
    }

    @Test
    public void list() {
        for (String key : new String[]{mail, fire}) {
            assertEquals(List.of("a.txt 0 5", "old 1 0"), rows(provider.query(uri(key, "/docs"), COLUMNS, null, null, null)));
            // A missing folder yields a null cursor, not an empty one.
            assertNull(provider.query(uri(key, "/nothing"), COLUMNS, null, null, null));
        }
    }

    @Test
    public void info() {
        for (String key : new String[]{mail, fire}) {
            // With selection "get=file" the query returns one row describing the path itself, not
            // its children.
            assertEquals(List.of("a.txt 0 5"), rows(provider.query(uri(key, "/docs/a.txt"), COLUMNS, "get=file", null, null)));
            // MediaFire asks for a file first, then, on its 260, for a folder.
            assertEquals(List.of("docs 1 0"), rows(provider.query(uri(key, "/docs"), COLUMNS, "get=file", null, null)));
        }
    }

    @Test
    public void search() {
        // "A.T" matches a.txt regardless of case; only the type 4 row carries the parent path
        // /docs in _path.
        assertEquals(List.of("a.txt 0 5 /docs"), rows(provider.query(uri(mail, "/"), COLUMNS, "get=search", new String[]{"A.T"}, null)));
        assertEquals(List.of("a.txt 0 5"), rows(provider.query(uri(fire, "/"), COLUMNS, "get=search", new String[]{"A.T"}, null)));
    }

    @Test
    public void read() throws Exception {
        for (String key : new String[]{mail, fire}) {
            assertEquals("hello", new String(read(key, "/docs/a.txt", "r"), StandardCharsets.UTF_8));
            assertNull(read(key, "/docs/none.txt", "r"));
        }
    }

    @Test
    public void thumbnail() throws Exception {
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(mailRoot, "docs/pic.png"));
        // Mode "rt" asks for a thumbnail; a 400 by 200 image comes back 160 pixels wide.
        BufferedImage thumbnail = ImageIO.read(new java.io.ByteArrayInputStream(read(mail, "/docs/pic.png", "rt")));
        assertEquals(160, thumbnail.getWidth());
        // A text file gives no thumbnail, and neither does the type 8 account even for a picture.
        assertNull(read(mail, "/docs/a.txt", "rt"));
        assertNull(read(fire, "/docs/pic.png", "rt"));
    }

    @Test
    public void write() throws Exception {
        for (String key : new String[]{mail, fire}) {
            // The digits after "w" match the bytes then written: 5 for "world", and 32 for the
            // eight 4-byte writes below.
            ParcelFileDescriptor fd = provider.openFile(uri(key, "/docs/b.txt"), "w5");
            try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                out.write("world".getBytes(StandardCharsets.UTF_8));
            }
            // The file is read from disk only after flush returns 0, which follows the completed
            // upload.
            assertEquals(0, ret("flush", key, "/docs/b.txt", null, null));
        }
        assertEquals("world", text(mailRoot, "docs/b.txt"));
        assertEquals("world", text(fireRoot, "docs/b.txt"));
    }

    // A transfer that keeps moving may take longer than the clients' 30-second limit.
    @Test
    public void writeTakingOverHalfAMinuteArrivesWhole() throws Exception {
        try (FileOutputStream toMail = new ParcelFileDescriptor.AutoCloseOutputStream(provider.openFile(uri(mail, "/docs/slow.txt"), "w32"));
             FileOutputStream toFire = new ParcelFileDescriptor.AutoCloseOutputStream(provider.openFile(uri(fire, "/docs/slow.txt"), "w32"))) {
            for (int i = 0; i < 8; i++) {
                toMail.write("slow".getBytes(StandardCharsets.UTF_8));
                toFire.write("slow".getBytes(StandardCharsets.UTF_8));
                // Eight pauses of 4.5 seconds make 36 seconds, so the upload outlasts 30 seconds
                // while data keeps arriving.
                Thread.sleep(4500);
            }
        }
        for (String key : new String[]{mail, fire})
            assertEquals(0, ret("flush", key, "/docs/slow.txt", null, null));
        assertEquals("slow".repeat(8), text(mailRoot, "docs/slow.txt"));
        assertEquals("slow".repeat(8), text(fireRoot, "docs/slow.txt"));
    }

    @Test
    public void mkdir() {
        for (String key : new String[]{mail, fire})
            assertEquals(0, ret("mkdir", key, "/docs", null, "new dir"));
        assertTrue(new File(mailRoot, "docs/new dir").isDirectory());
        assertTrue(new File(fireRoot, "docs/new dir").isDirectory());
    }

    @Test
    public void rename() {
        for (String key : new String[]{mail, fire}) {
            assertEquals(0, ret("rename", key, "/docs/a.txt", null, "c.txt"));
            // MediaFire renames a folder after the file call's 260.
            assertEquals(0, ret("rename", key, "/docs/old", null, "older"));
        }
        for (File root : new File[]{mailRoot, fireRoot})
            assertEquals(List.of("c.txt", "older"), List.of(new File(root, "docs").list()).stream().sorted().toList());
    }

    @Test
    public void remove() {
        for (String key : new String[]{mail, fire}) {
            assertEquals(0, ret("remove", key, "/docs/a.txt", null, null));
            // Removing /docs succeeds even though it still holds the folder old, leaving each root
            // empty.
            assertEquals(0, ret("remove", key, "/docs", null, null));
        }
        assertArrayEquals(new String[0], mailRoot.list());
        assertArrayEquals(new String[0], fireRoot.list());
    }

    @Test
    public void copy() throws Exception {
        for (String key : new String[]{mail, fire}) {
            // A copy to the root leaves the source in place, so both a.txt files are checked
            // afterwards.
            assertEquals(0, ret("copy", key, "/docs/a.txt", "/", null));
            assertEquals(0, ret("copy", key, "/docs/old", "/", null));
        }
        for (File root : new File[]{mailRoot, fireRoot}) {
            assertEquals("hello", text(root, "a.txt"));
            assertEquals("hello", text(root, "docs/a.txt"));
            assertTrue(new File(root, "old").isDirectory() && new File(root, "docs/old").isDirectory());
        }
    }

    @Test
    public void move() throws Exception {
        for (String key : new String[]{mail, fire}) {
            // The target folder is made first, so the moves below go into an existing folder.
            assertEquals(0, ret("mkdir", key, "/", null, "to"));
            assertEquals(0, ret("move", key, "/docs/a.txt", "/to", null));
            // MediaFire moves a folder after the file call's 260.
            assertEquals(0, ret("move", key, "/docs/old", "/to", null));
        }
        for (File root : new File[]{mailRoot, fireRoot}) {
            assertEquals("hello", text(root, "to/a.txt"));
            assertTrue(new File(root, "to/old").isDirectory());
            // After moving both entries, docs remains and is empty.
            assertArrayEquals(new String[0], new File(root, "docs").list());
        }
    }

    @Test
    public void mediaFireCopyReleasesItsConnection() {
        // The client is built directly from a fresh login token, bypassing the provider, so its
        // HTTP pool can be inspected.
        MediaFireClient client = new MediaFireClient(MediaFireClient.login(USER, PASSWORD), USER, PASSWORD);
        assertEquals(0, client.moveOrCopyFile(null, "/docs/a.txt", null, "/docs/old", false));
        // Equal counts mean every pooled connection is idle, so the copy's response did not hold
        // one open.
        assertEquals(client.httpClient.connectionPool().connectionCount(), client.httpClient.connectionPool().idleConnectionCount());
    }

    @Test
    public void disk() {
        Bundle mailDisk = call("disk", mail, "/", null, null), fireDisk = call("disk", fire, "/", null, null);
        // Used space is the 5 bytes of docs/a.txt, and free space is the server's quota minus
        // those bytes.
        assertEquals(5, mailDisk.getLong("_used"));
        assertEquals(MailRuServer.QUOTA - 5, mailDisk.getLong("_free"));
        assertEquals(5, fireDisk.getLong("_used"));
        assertEquals(MediaFireServer.QUOTA - 5, fireDisk.getLong("_free"));
    }

    @Test
    public void errorText() {
        // After a failed call, "error" returns the text for the account's last failure, here 404
        // as "Not found".
        assertEquals(404, ret("remove", mail, "/docs/none", null, null));
        assertEquals("Not found", call("error", mail, null, null, null).getString("_text"));
        // Creating an existing folder gives 400 on type 4, whose text is only the generic "Error
        // 400".
        assertEquals(400, ret("mkdir", mail, "/", null, "docs"));
        assertEquals("Error 400", call("error", mail, null, null, null).getString("_text"));
        // Type 8 reports its own codes with its own messages for the same two failures.
        assertEquals(144, ret("mkdir", fire, "/", null, "docs"));
        assertEquals("This folder already exists", call("error", fire, null, null, null).getString("_text"));
        assertEquals(259, ret("remove", fire, "/docs/none", null, null));
        assertEquals("Folder path not found", call("error", fire, null, null, null).getString("_text"));
    }

    // The client calls that MailRuActivity makes for its e-mail and password form.
    @Test
    public void signIn() throws Exception {
        // A good sign-in yields a token containing "sdcs=" for type 4 and "user=" for type 8; a
        // wrong password throws instead.
        assertTrue(MailRuCloud.login(USER, PASSWORD).contains("sdcs="));
        assertThrows(MailRuCloud.IncorrectPasswordException.class, () -> MailRuCloud.login(USER, "wrong"));
        assertTrue(MediaFireClient.login(USER, PASSWORD).contains("user="));
        assertThrows(InvalidTokenException.class, () -> MediaFireClient.login(USER, "wrong"));
    }

    // An expired session is signed in again from the stored user and password, and the account saved.
    @Test
    public void expiredSessionSignsInAgain() {
        // Each account starts with an expired token, so the first listing must sign in again
        // before it can succeed.
        for (String key : new String[]{account(4, "sdcs=expired;"), account(8, "user=expired;")}) {
            assertEquals(List.of("a.txt 0 5", "old 1 0"), rows(provider.query(uri(key, "/docs"), COLUMNS, null, null, null)));
            // Reloading the account shows that the renewed token was saved, not only used.
            String token = CloudAccounts.loadAccount(RuntimeEnvironment.getApplication(), key).server;
            assertFalse(token.contains("expired"));
        }
        // A wrong stored password leaves the account as it was.
        CloudAccount account = CloudAccounts.loadAccount(RuntimeEnvironment.getApplication(), account(4, "sdcs=expired;"));
        account.password = "wrong";
        CloudAccounts.saveAccount(RuntimeEnvironment.getApplication(), account);
        // With a wrong stored password the renewal fails, the query returns null and the expired
        // token stays stored.
        assertNull(provider.query(uri(account.key, "/docs"), COLUMNS, null, null, null));
        assertEquals("sdcs=expired;", CloudAccounts.loadAccount(RuntimeEnvironment.getApplication(), account.key).server);
    }
}
