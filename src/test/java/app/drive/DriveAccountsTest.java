/*
 * Drives Google Drive accounts through RemoteFSProvider's query, openFile and call entry points
 * against a local DriveApiServer whose files live in a temporary folder, then checks the result on
 * disk. The server and the folder are static and made once. setUp empties the folder, rebuilds
 * docs, docs/sub, docs/a.txt and docs/pic.png, adds a Google device account and stores a type 6
 * account that names it. Failures are read back through the provider's error call, and the last
 * two tests run PluginActivity's sign-in.
 */
package app.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import ru.dornezo.zarchivercloud.FifoPipes;
import ru.dornezo.zarchivercloud.PluginActivity;
import ru.dornezo.zarchivercloud.R;
import ru.dornezo.zarchivercloud.RemoteFSProvider;
import stubs.drive.DriveApiServer;

/**
 * Google Drive accounts (provider type 6) through RemoteFSProvider, as the file manager calls it,
 * against the Drive API stand-in (stubs.drive.DriveApiServer) serving a folder made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
public class DriveAccountsTest {
    /**
     * The device account's name; the stored account keeps it in its password field, and sign-in
     * returns it as the token.
     */
    static final String USER = "user@gmail.com";
    /**
     * rows reads columns 0, 1 and 3 (name, folder flag, size), and idOf reads column 2, the item
     * id.
     */
    static final String[] COLUMNS = {"_name", "_dir", "_id", "_size"};
    /**
     * Shared by all tests and started on first use, so each test must reset what it changes, such
     * as pageSize.
     */
    static DriveApiServer server;
    static Path folder;
    Context context;
    RemoteFSProvider provider;
    String key;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("drive");
            server = DriveApiServer.start(folder.toFile());
        }
        // Deepest paths come first, so files are deleted before their folders; the root stays
        // because the server serves it.
        try (var all = Files.walk(folder)) {
            all.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(folder)).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(folder.resolve("docs/sub"));
        Files.writeString(folder.resolve("docs/a.txt"), "hello");
        // A black 440 by 220 image, used by the thumbnail check in readAndThumbnail.
        ImageIO.write(new BufferedImage(440, 220, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("docs/pic.png").toFile());
        // Reset on each run because listFollowsEveryPageOfANestedPath lowers it on the shared
        // server.
        server.pageSize = 100;
        context = RuntimeEnvironment.getApplication();
        // Without this device account, Drive calls fail with the authentication message, as the
        // error tests show.
        shadowOf(AccountManager.get(context)).addAccount(new Account(USER, "com.google"));
        CloudAccount account = new CloudAccount();
        account.title = "Drive";
        account.providerType = 6;
        account.password = USER;
        CloudAccounts.addAccount(context, account);
        // addAccount fills in the key, which becomes each URI's fragment and the _account extra.
        key = account.key;
        provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create("ru.dornezo.zarchivercloud").get();
        shadowOf(provider).setCallingPackage("ru.dornezo.zarchiver");
    }

    Uri uri(String path, String id) {
        // The path is the remote path, the query an optional item id and the fragment the account
        // key.
        return new Uri.Builder().scheme("content").authority("ru.dornezo.zarchivercloud").path(path).query(id).fragment(key).build();
    }

    /**
     * One line per row, as "name flag size", where a null size prints as null; the cursor is
     * closed afterwards.
     */
    List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext())
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(3));
        c.close();
        return rows;
    }

    /**
     * Lists the folder and returns the id of the named entry, or null if it is not there.
     */
    String idOf(String folderPath, String name) {
        try (Cursor c = provider.query(uri(folderPath, null), COLUMNS, null, null, null)) {
            while (c.moveToNext())
                if (c.getString(0).equals(name)) return c.getString(2);
            return null;
        }
    }

    /**
     * _uri is the item (or the parent for mkdir), _uri_to is the target folder or null, and _name
     * is the new name; the returned Bundle carries _ret and any other results.
     */
    Bundle call(String method, String path, String to, String name) {
        Bundle extras = new Bundle();
        extras.putString("_account", key);
        extras.putParcelable("_uri", uri(path, null));
        extras.putParcelable("_uri_to", to == null ? null : uri(to, null));
        extras.putString("_name", name);
        return provider.call(method, null, extras);
    }

    byte[] read(Uri uri, String mode) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, mode))) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /**
     * The text of the provider's last failure for this account.
     */
    String errorText() {
        return call("error", "/", null, null).getString("_text");
    }

    @Test
    public void listFollowsEveryPageOfANestedPath() {
        // With two items per page, the three entries of docs arrive over two pages and must all be
        // listed; a listed folder has no size.
        server.pageSize = 2;
        assertEquals(List.of("a.txt 0 5", "pic.png 0 " + folder.resolve("docs/pic.png").toFile().length(), "sub 1 null"),
                rows(provider.query(uri("/docs", null), COLUMNS, null, null, null)));
        // A trailing slash still names the folder, and an empty folder gives no rows.
        assertEquals(List.of(), rows(provider.query(uri("/docs/sub/", null), COLUMNS, null, null, null)));
    }

    @Test
    public void infoGivesOneRowWithFolderSizeZero() {
        assertEquals(List.of("a.txt 0 5"), rows(provider.query(uri("/docs/a.txt", null), COLUMNS, "get=file", null, null)));
        // With get=file the path's own item is the single row, and a folder's size is 0 there, not
        // null as in a listing.
        assertEquals(List.of("sub 1 0"), rows(provider.query(uri("/docs/sub", null), COLUMNS, "get=file", null, null)));
    }

    @Test
    public void searchFindsNamesAcrossTheDrive() {
        // The search starts in docs/sub yet finds docs/pic.png, and PIC matches regardless of
        // case.
        assertEquals(List.of("pic.png 0 " + folder.resolve("docs/pic.png").toFile().length()),
                rows(provider.query(uri("/docs/sub", null), COLUMNS, "get=search", new String[]{"PIC"}, null)));
    }

    @Test
    public void readAndThumbnail() throws Exception {
        assertEquals("hello", new String(read(uri("/docs/a.txt", null), "r"), StandardCharsets.UTF_8));
        // Mode rt with the item id asks for a thumbnail: the 440 by 220 image comes back 220 wide,
        // while a text file gives null.
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(read(uri("/docs/pic.png", idOf("/docs", "pic.png")), "rt")));
        assertEquals(220, thumb.getWidth());
        assertNull(provider.openFile(uri("/docs/a.txt", idOf("/docs", "a.txt")), "rt"));
    }

    @Test
    public void writeUploadsTheGivenLength() throws Exception {
        // The number after w is the upload length, 4 for "data"; flush then returns 0 and the
        // server file holds the bytes.
        ParcelFileDescriptor fd = provider.openFile(uri("/docs/sub/new.txt", null), "w4");
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, call("flush", "/docs/sub/new.txt", null, null).getInt("_ret"));
        assertEquals("data", Files.readString(folder.resolve("docs/sub/new.txt")));
    }

    @Test
    public void mkdirMakesAFolderInThePath() {
        assertEquals(0, call("mkdir", "/docs/sub", null, "made").getInt("_ret"));
        assertTrue(Files.isDirectory(folder.resolve("docs/sub/made")));
    }

    @Test
    public void renameKeepsTheFolder() throws Exception {
        assertEquals(0, call("rename", "/docs/a.txt", null, "b.txt").getInt("_ret"));
        assertEquals("hello", Files.readString(folder.resolve("docs/b.txt")));
    }

    @Test
    public void copyKeepsTheName() throws Exception {
        // _uri_to is the target folder: the copy keeps its name and the source stays.
        assertEquals(0, call("copy", "/docs/a.txt", "/docs/sub", null).getInt("_ret"));
        assertEquals("hello", Files.readString(folder.resolve("docs/sub/a.txt")));
        assertTrue(Files.exists(folder.resolve("docs/a.txt")));
    }

    @Test
    public void moveToTheTop() {
        // Moving to / puts the file at the drive's top and removes it from docs.
        assertEquals(0, call("move", "/docs/pic.png", "/", null).getInt("_ret"));
        assertTrue(Files.exists(folder.resolve("pic.png")));
        assertFalse(Files.exists(folder.resolve("docs/pic.png")));
    }

    @Test
    public void removeDeletesAFolderWithItsFiles() {
        assertEquals(0, call("remove", "/docs", null, null).getInt("_ret"));
        assertFalse(Files.exists(folder.resolve("docs")));
    }

    @Test
    public void diskGivesUsedAndFree() {
        Bundle disk = call("disk", "/", null, null);
        // Used is the sum of every file, 5 bytes of a.txt plus the image; free is compared within
        // a 50,000,000 byte margin.
        long used = 5 + folder.resolve("docs/pic.png").toFile().length();
        assertEquals(used, disk.getLong("_used"));
        assertEquals(folder.toFile().getUsableSpace(), disk.getLong("_free"), 50_000_000);
    }

    @Test
    public void errorTextNamesTheFailure() throws Exception {
        // A missing path gives a null cursor and the not-found text.
        assertNull(provider.query(uri("/docs/missing", null), COLUMNS, null, null, null));
        assertEquals(context.getString(R.string.error_file_not_found), errorText());
        String id = idOf("/docs", "a.txt");
        Files.delete(folder.resolve("docs/a.txt"));
        // An id taken before the file was deleted no longer opens.
        assertNull(provider.openFile(uri("/docs/a.txt", id), "r"));
        assertEquals(context.getString(R.string.error_file_not_found), errorText());
        shadowOf(AccountManager.get(context)).removeAllAccounts();
        // With no device account, the disk call returns -1 and names authentication.
        assertEquals(-1, call("disk", "/", null, null).getInt("_ret"));
        assertEquals(context.getString(R.string.error_authentication), errorText());
    }

    @Test
    public void pathLookupKeepsItsOwnError() {
        shadowOf(AccountManager.get(context)).removeAllAccounts();
        // The failure comes from resolving /docs, and its authentication text is not replaced by a
        // not-found one.
        assertNull(provider.query(uri("/docs", null), COLUMNS, null, null, null));
        assertEquals(context.getString(R.string.error_authentication), errorText());
    }

    @Test
    public void signInReturnsTheCheckedAccountAsToken() throws Exception {
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        activity.provider = PluginActivity.getProvider(6);
        // The chooser must start under request code 100, the code PluginActivity passes to
        // handleAuthResult.
        activity.provider.chooseAccount(activity, "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        // A cancelled chooser yields no result.
        assertNull(activity.provider.handleAuthResult(Activity.RESULT_CANCELED, activity, null));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", USER));
        // The account check completes asynchronously, so the main looper is idled every 50 ms, for
        // up to 10 s, until the token is set.
        for (int i = 0; i < 200 && activity.token == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(USER, activity.token);
    }

    @Test
    public void signInWithAFailedCheckGivesNoToken() throws Exception {
        shadowOf(AccountManager.get(context)).removeAllAccounts();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        activity.provider = PluginActivity.getProvider(6);
        // The chooser result is delivered directly, and with no device account the check fails.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("authAccount", USER));
        // Waits up to 2 s for a token that must not come.
        for (int i = 0; i < 40 && activity.token == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(activity.token);
    }
}
