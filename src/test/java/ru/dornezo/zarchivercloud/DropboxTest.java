/*
 * Exercises Dropbox accounts end to end through RemoteFSProvider's query, openFile and call entry
 * points. These reach a DropboxApiServer that is started once per class on a temporary folder, and
 * the tests then check that folder's files directly. Before each test the folder is emptied and
 * refilled, a fresh provider is created, and a new account with a valid credential is stored. Its
 * key is put into every URI and extras bundle. FifoPipes replaces the pipes so that reads and
 * writes through openFile block as real ones do.
 */
package ru.dornezo.zarchivercloud;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import app.drive.DropboxDocumentProvider;
import stubs.dropbox.DropboxApiServer;

/** Dropbox accounts (type 3) through RemoteFSProvider, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in's connections
public class DropboxTest {
    /**
     * Shared by all tests. Its root folder is where setUp writes the files and where the
     * assertions read results.
     */
    static DropboxApiServer server;
    /**
     * This column order fixes what rows() reads: index 0 is the name, 1 the directory flag, 2 the
     * size and 3 the path.
     */
    static final String[] COLUMNS = {FSPlugin.NAME, FSPlugin.DIR, FSPlugin.SIZE, FSPlugin.PATH};
    final Context context = RuntimeEnvironment.getApplication();
    RemoteFSProvider provider;
    /**
     * Set by store() in setUp. Tests that store another account overwrite it, and call() and
     * read() use whatever it holds at that moment.
     */
    String key;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DropboxApiServer.start(Files.createTempDirectory("dropbox").toFile());
    }

    @Before
    public void setUp() throws Exception {
        // Walks in reverse order so children are deleted before their parents. The root itself is
        // kept, so the server's folder survives between tests.
        try (var walk = Files.walk(server.root.toPath())) {
            walk.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(server.root.toPath())).forEach(p -> p.toFile().delete());
        }
        write("a.txt", "alpha");
        for (String name : new String[]{"docs/b.txt", "docs/d.txt", "docs/e.txt"})
            write(name, "beta");
        // A real 200x100 image gives the thumbnail test something to scale. Its encoded size is
        // not fixed, so tests read its length from disk.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", new File(server.root, "docs/c.png"));
        // The next line presents the caller as the package the provider accepts. AUTHORITY matches
        // the URIs built by HostExample.uri.
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create(HostExample.AUTHORITY).get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        // The expiry is one hour ahead, unlike the one-minute expiry used by the refresh test.
        key = store(new DbxCredential(DropboxApiServer.ACCESS_TOKEN, System.currentTimeMillis() + 3600_000L,
                DropboxApiServer.REFRESH_TOKEN, "app-key").toString());
    }

    void write(String name, String text) throws Exception {
        Path p = new File(server.root, name).toPath();
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves an account of provider type 3 with the serialized credential as its password. It
     * returns the key, which is read only after addAccount has stored the account.
     */
    String store(String token) {
        CloudAccount account = new CloudAccount();
        account.title = "dropbox";
        account.providerType = 3;
        account.password = token;
        CloudAccounts.addAccount(context, account);
        return account.key;
    }

    /**
     * Flattens each row to "name dir size path". A null path prints as the text null, for example
     * "a.txt 0 5 null".
     */
    List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getLong(2) + " " + c.getString(3));
        return rows;
    }

    /**
     * The target path becomes a URI only when given. The name carries the new name for mkdir or
     * rename.
     */
    Bundle call(String method, String path, String to, String name) {
        return provider.call(method, null, HostExample.extras(key, HostExample.uri(path, key), to == null ? null : HostExample.uri(to, key), name));
    }

    /**
     * Returns null when openFile gives no descriptor, which is how readAndThumbnail sees a
     * thumbnail request on a text file.
     */
    byte[] read(String path, String mode) throws Exception {
        ParcelFileDescriptor fd = provider.openFile(HostExample.uri(path, key), mode);
        if (fd == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            in.transferTo(bytes); // a named pipe can't tell its length, as readAllBytes asks
        }
        return bytes.toByteArray();
    }

    @Test
    public void listFollowsEveryPage() {
        // Four entries come in two pages of the stand-in.
        assertEquals(List.of("b.txt 0 4 null", "c.png 0 " + new File(server.root, "docs/c.png").length() + " null",
                "d.txt 0 4 null", "e.txt 0 4 null"), rows(provider.query(HostExample.uri("/docs", key), COLUMNS, null, null, null)));
        // At the root, docs is reported as a directory with size 0, next to the 5 bytes of a.txt.
        assertEquals(List.of("a.txt 0 5 null", "docs 1 0 null"), rows(provider.query(HostExample.uri("/", key), COLUMNS, null, null, null)));
    }

    @Test
    public void infoOfFileAndFolder() {
        assertEquals(List.of("a.txt 0 5 null"), rows(provider.query(HostExample.uri("/a.txt", key), COLUMNS, FSPlugin.QUERY_FILE_INFO, null, null)));
        assertEquals(List.of("docs 1 0 null"), rows(provider.query(HostExample.uri("/docs", key), COLUMNS, FSPlugin.QUERY_FILE_INFO, null, null)));
    }

    @Test
    public void searchGivesEachMatchItsFolder() {
        // "D" matches docs and d.txt without regard to case. Each match's path column holds its
        // parent folder, which is empty for the root.
        assertEquals(List.of("docs 1 0 ", "d.txt 0 4 /docs"),
                rows(provider.query(HostExample.uri("/", key), COLUMNS, FSPlugin.QUERY_SEARCH, new String[]{"D"}, null)));
    }

    @Test
    public void readAndThumbnail() throws Exception {
        assertEquals("alpha", new String(read("/a.txt", "r"), StandardCharsets.UTF_8));
        BufferedImage thumb = ImageIO.read(new java.io.ByteArrayInputStream(read("/docs/c.png", "rt")));
        // The 200x100 image comes back as 64x32, so here the 2:1 shape is kept with the longer
        // side at 64.
        assertEquals(64, thumb.getWidth());
        assertEquals(32, thumb.getHeight());
        assertNull(read("/a.txt", "rt"));
    }

    @Test
    public void writeUploadsTheBytes() throws Exception {
        // The mode is "w" followed by the byte count, so "w5" matches the five bytes of hello.
        ParcelFileDescriptor fd = provider.openFile(HostExample.uri("/docs/new.txt", key), "w5");
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // Flush is called after the stream has closed, and its result must be 0 before the file is
        // looked for on disk.
        assertEquals(0, call(FSPlugin.METHOD_FILE_FLUSH, "/docs/new.txt", null, null).getInt(FSPlugin.EXTRA_RESULT));
        assertEquals("hello", Files.readString(new File(server.root, "docs/new.txt").toPath()));
    }

    @Test
    public void failedUploadIsNoSuccess() throws Exception {
        DropboxDocumentProvider dropbox = new DropboxDocumentProvider();
        dropbox.connect(context, CloudAccounts.loadAccount(context, key));
        try (FileInputStream in = new FileInputStream(new File(server.root, "docs/b.txt"))) {
            // Uploads b.txt's bytes under the existing name a.txt in the root. The call must
            // return -1 and leave a.txt holding alpha.
            assertEquals(-1, dropbox.uploadFile("/", null, "a.txt", in, 4));
        }
        assertEquals("alpha", Files.readString(new File(server.root, "a.txt").toPath()));
    }

    @Test
    public void changesReachTheFolder() {
        assertEquals(0, call(FSPlugin.METHOD_MKDIR, "/docs", null, "sub").getInt(FSPlugin.EXTRA_RESULT));
        assertTrue(new File(server.root, "docs/sub").isDirectory());
        // z.txt is then copied, so it stays in the root while a copy lands in docs/sub. b.txt is
        // moved and d.txt removed, and the checks below confirm both sides.
        assertEquals(0, call(FSPlugin.METHOD_FILE_RENAME, "/a.txt", null, "z.txt").getInt(FSPlugin.EXTRA_RESULT));
        assertEquals(0, call(FSPlugin.METHOD_FILE_COPY, "/z.txt", "/docs/sub", null).getInt(FSPlugin.EXTRA_RESULT));
        assertEquals(0, call(FSPlugin.METHOD_FILE_MOVE, "/docs/b.txt", "/docs/sub", null).getInt(FSPlugin.EXTRA_RESULT));
        assertEquals(0, call(FSPlugin.METHOD_FILE_REMOVE, "/docs/d.txt", null, null).getInt(FSPlugin.EXTRA_RESULT));
        String[] moved = new File(server.root, "docs/sub").list();
        Arrays.sort(moved);
        assertArrayEquals(new String[]{"b.txt", "z.txt"}, moved);
        assertTrue(new File(server.root, "z.txt").exists());
        assertFalse(new File(server.root, "a.txt").exists() || new File(server.root, "docs/b.txt").exists()
                || new File(server.root, "docs/d.txt").exists());
    }

    @Test
    public void diskGivesUsedBytesAndAllocation() {
        Bundle b = call(FSPlugin.METHOD_DISK_INFO, "/", null, null);
        assertEquals(0, b.getInt(FSPlugin.EXTRA_RESULT));
        // Used bytes are the sum of every file: 5 for a.txt plus 4 for each of the three text
        // files under docs, which makes 17, plus the PNG's length.
        assertEquals(5 + 3 * 4 + new File(server.root, "docs/c.png").length(), b.getLong(FSPlugin.EXTRA_USED));
        // 2L << 30 equals 2147483648. The test expects this figure under EXTRA_FREE, unaffected by
        // the used bytes.
        assertEquals(2L << 30, b.getLong(FSPlugin.EXTRA_FREE));
    }

    @Test
    public void failuresLeaveTheServersText() {
        // A failed listing returns null rather than an empty cursor. METHOD_LAST_ERROR then
        // returns the server's message, which for a folder ends in a slash.
        assertNull(provider.query(HostExample.uri("/missing", key), COLUMNS, null, null, null));
        assertEquals("Nothing was found at this path: /missing/", call(FSPlugin.METHOD_LAST_ERROR, "/", null, null).getString(FSPlugin.EXTRA_TEXT));
        // Renaming onto the existing e.txt fails, and the last error is replaced by the new
        // message.
        assertEquals(-1, call(FSPlugin.METHOD_FILE_RENAME, "/docs/b.txt", null, "e.txt").getInt(FSPlugin.EXTRA_RESULT));
        assertEquals("Something already exists at this path: /docs/e.txt", call(FSPlugin.METHOD_LAST_ERROR, "/", null, null).getString(FSPlugin.EXTRA_TEXT));
    }

    @Test
    public void credentialAboutToExpireIsRefreshedAndSaved() throws Exception {
        // With only one minute left, the listing must go through a refreshed credential. The new
        // access token and expiry are then written back into the stored password.
        key = store(new DbxCredential("old", System.currentTimeMillis() + 60_000L, DropboxApiServer.REFRESH_TOKEN, "app-key").toString());
        // Two rows: a.txt and docs in the root.
        assertEquals(2, provider.query(HostExample.uri("/", key), COLUMNS, null, null, null).getCount());
        DbxCredential saved = DbxCredential.Reader.readFully(CloudAccounts.loadAccount(context, key).password);
        assertNotEquals("old", saved.getAccessToken());
        assertTrue(saved.getExpiresAt() > System.currentTimeMillis() + 3600_000L);
        assertEquals(DropboxApiServer.REFRESH_TOKEN, saved.getRefreshToken());
    }

    @Test
    public void signInResultBecomesTheStoredToken() {
        DropboxDocumentProvider dropbox = new DropboxDocumentProvider();
        Intent result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", DropboxApiServer.ACCESS_TOKEN)
                .putExtra("CONSUMER_KEY", "app-key").putExtra("REFRESH_TOKEN", DropboxApiServer.REFRESH_TOKEN)
                .putExtra("EXPIRES_AT", System.currentTimeMillis() + 3600_000L);
        AuthActivity.result = result;
        // Without a UID extra the result gives null. After UID is added, the returned Intent
        // carries the serialized credential under "token".
        assertNull(dropbox.handleAuthResult(Activity.RESULT_OK, null, null));
        AuthActivity.result = result.putExtra("UID", "12345");
        key = store(dropbox.handleAuthResult(Activity.RESULT_OK, null, null).getStringExtra("token"));
        assertEquals(2, provider.query(HostExample.uri("/", key), COLUMNS, null, null, null).getCount());
    }

    @Test
    public void signInStartsTheSdkAuthActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        new DropboxDocumentProvider().chooseAccount(activity, null);
        // Only the class of the next started activity is checked, not its extras.
        assertEquals(AuthActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
