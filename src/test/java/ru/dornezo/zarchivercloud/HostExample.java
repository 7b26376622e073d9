/*
 * Drives RemoteFSProvider from the words in the example.args system property. run() stores an
 * account from the leading options and starts an in-process server for provider types 3, 4, 6 and
 * 8. It then takes one operation at a time off the same list, and each operation removes its own
 * arguments from the front. Query results go through print(Cursor) and call results through
 * print(Bundle), while reads and writes stream through pipe descriptors. DropboxTest reuses
 * AUTHORITY, uri and extras, so their shape is shared.
 */
package ru.dornezo.zarchivercloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import app.drive.CloudProvider;

/**
 * The README's host example (scripts/example.sh): it does the file manager's part and no more.
 * It stores one account as the add-account dialog does, then calls RemoteFSProvider as the
 * calling package that it accepts, for each operation of -Dexample.args, printing every row and
 * result. Not a test: surefire runs it only when named. Robolectric's pipes are files, so it uses
 * named pipes (FifoPipes) as the real ones block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FifoPipes.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF)
public class HostExample {
    /**
     * Must equal the authority the provider is created with, because uri() puts it into every URI.
     */
    static final String AUTHORITY = "ru.dornezo.zarchivercloud";
    static final PrintStream out = System.out;

    @Test
    public void run() throws Exception {
        // Words are split on whitespace and removed in order. storeAccount takes the leading
        // options, and the loop takes the rest, so word order is execution order.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("example.args", "").trim().split("\\s+")));
        Context context = RuntimeEnvironment.getApplication();
        RemoteFSProvider provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create(AUTHORITY).get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        String key = storeAccount(context, args);
        out.println("account " + key + " stored");
        // Reloads the account from storage, so the server receives the user and password exactly
        // as storeAccount placed them.
        startStandIn(CloudAccounts.loadAccount(context, key));
        while (!args.isEmpty()) {
            String op = args.remove(0);
            out.println("== " + op);
            switch (op) {
                case "accounts":
                    print(provider.query(uri("/", key), new String[]{FSPlugin.NAME, FSPlugin.ID}, FSPlugin.QUERY_ACCOUNTS, null, null));
                    break;
                case "list": {
                    Uri uri = uri(args.remove(0), key);
                    // An optional numeric word after the path is passed as the single selection
                    // argument, as in "list /docs 1". A non-numeric word stays as the next
                    // operation.
                    String[] flags = !args.isEmpty() && args.get(0).matches("\\d+") ? new String[]{args.remove(0)} : null;
                    print(provider.query(uri, columns(), null, flags, null));
                    break;
                }
                case "info":
                    print(provider.query(uri(args.remove(0), key), columns(), FSPlugin.QUERY_FILE_INFO, null, null));
                    break;
                case "search": {
                    Uri uri = uri(args.remove(0), key);
                    print(provider.query(uri, columns(), FSPlugin.QUERY_SEARCH, new String[]{args.remove(0)}, null));
                    break;
                }
                case "read":
                case "thumbnail": {
                    // "r" reads the content and "rt" asks for a thumbnail. A null descriptor
                    // prints null.
                    ParcelFileDescriptor fd = provider.openFile(uri(args.remove(0), key), op.equals("read") ? "r" : "rt");
                    if (fd == null) {
                        out.println("null");
                        break;
                    }
                    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        in.transferTo(bytes);
                        byte[] data = bytes.toByteArray();
                        // Only read prints the bytes as text. A thumbnail shows just its length.
                        out.println(data.length + " bytes" + (op.equals("read") ? ": " + new String(data, StandardCharsets.UTF_8) : ""));
                    }
                    break;
                }
                case "write": {
                    Uri uri = uri(args.remove(0), key);
                    byte[] data = args.remove(0).getBytes(StandardCharsets.UTF_8);
                    // The byte count goes into the mode, "w" plus the length, so "hello" opens
                    // with "w5" before any byte is written.
                    ParcelFileDescriptor fd = provider.openFile(uri, "w" + data.length);
                    try (FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
                        os.write(data);
                    }
                    out.println(data.length + " bytes written");
                    // Flushes the same URI after the stream is closed and prints the result
                    // bundle.
                    print(provider.call(FSPlugin.METHOD_FILE_FLUSH, null, extras(key, uri, null, null)));
                    break;
                }
                case "flush":
                case "remove":
                case "disk":
                case "error":
                    // The operation word itself is sent as the method name. "error" takes no path
                    // and sends a null URI.
                    print(provider.call(op, null, extras(key, op.equals("error") ? null : uri(args.remove(0), key), null, null)));
                    break;
                case "mkdir":
                case "rename": {
                    Uri uri = uri(args.remove(0), key);
                    // The second word is passed as EXTRA_NAME: the folder to create or the new
                    // file name.
                    print(provider.call(op, null, extras(key, uri, null, args.remove(0))));
                    break;
                }
                case "copy":
                case "move": {
                    Uri uri = uri(args.remove(0), key);
                    // Both words are paths, and the second becomes EXTRA_URI_TO.
                    print(provider.call(op, null, extras(key, uri, uri(args.remove(0), key), null)));
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown operation " + op);
            }
        }
    }

    // --type N [--title T] [--server URL] [--user U] [--password P] [--token T], stored the way
    // the add-account dialog stores them for that provider's features.
    static String storeAccount(Context context, List<String> args) {
        // The defaults are type 0 and title "example". Each option consumes two words, so an
        // option without a value throws once the list is empty.
        String type = "0", title = "example", server = null, user = null, password = null, token = null;
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String name = args.remove(0), value = args.remove(0);
            switch (name) {
                case "--type": type = value; break;
                case "--title": title = value; break;
                case "--server": server = value; break;
                case "--user": user = value; break;
                case "--password": password = value; break;
                case "--token": token = value; break;
                default: throw new IllegalArgumentException("unknown option " + name);
            }
        }
        CloudAccount account = new CloudAccount();
        account.title = title;
        account.providerType = Integer.parseInt(type);
        account.server = server;
        // Which fields are kept depends on the first feature the chosen provider supports, checked
        // in the order 4, 16, 2. With none of them, only the title, type and server are stored.
        CloudProvider p = PluginActivity.getProvider(account.providerType);
        if (p.supportsFeature(4)) {
            account.user = user;
            account.password = password;
        } else if (p.supportsFeature(16)) {
            // In this branch the token replaces any --server value in the server field.
            account.server = token;
            account.user = user;
            account.password = password;
        } else if (p.supportsFeature(2)) {
            account.password = token;
        }
        CloudAccounts.addAccount(context, account);
        // The key is read only after addAccount has stored the account.
        return account.key;
    }

    // The services that have no served server here run as stand-ins (stubs/) in this process,
    // on a folder under target/example, with the account's own user and password.
    static void startStandIn(CloudAccount a) throws Exception {
        // Each type is checked independently, and types other than 3, 4, 6 and 8 start nothing.
        if (a.providerType == 4) stubs.mailru.MailRuServer.start(new java.io.File("target/example/mailru"), a.user, a.password);
        if (a.providerType == 3) stubs.dropbox.DropboxApiServer.start(new java.io.File("target/example/dropbox"));
        if (a.providerType == 8) stubs.mediafire.MediaFireServer.start(new java.io.File("target/example/mediafire"), a.user, a.password);
        if (a.providerType == 6) { // Drive: its token names the Google account on the device
            stubs.drive.DriveApiServer.start(new java.io.File("target/example/drive"));
            // Registers a device account of type com.google, named by the stored password, which
            // holds the token for this type.
            Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(a.password, "com.google"));
        }
    }

    // A path may carry the file manager's verifier (a file id) after '?'.
    static Uri uri(String path, String key) {
        // Everything after the first '?' becomes the query, and the key always goes in the
        // fragment. For example, "/a.txt?x" with key k gives path /a.txt, query x and fragment k.
        int q = path.indexOf('?');
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(q < 0 ? path : path.substring(0, q)).query(q < 0 ? null : path.substring(q + 1))
                .fragment(key).build();
    }

    /**
     * A null uri, to or name is still put under its key, as a null value.
     */
    static Bundle extras(String key, Uri uri, Uri to, String name) {
        Bundle b = new Bundle();
        b.putString(FSPlugin.EXTRA_ACCOUNT, key);
        b.putParcelable(FSPlugin.EXTRA_URI, uri);
        b.putParcelable(FSPlugin.EXTRA_URI_TO, to);
        b.putString(FSPlugin.EXTRA_NAME, name);
        return b;
    }

    static String[] columns() {
        return new String[]{FSPlugin.NAME, FSPlugin.DIR, FSPlugin.ID, FSPlugin.PATH, FSPlugin.LAST_MODIFIED, FSPlugin.SIZE};
    }

    /**
     * Rewinds to before the first row so that an already read cursor prints in full. Each row
     * prints as name=value pairs two spaces apart, followed by the row count.
     */
    static void print(Cursor c) {
        if (c == null) {
            out.println("null");
            return;
        }
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                row.append(i == 0 ? "" : "  ").append(c.getColumnName(i)).append('=').append(c.getString(i));
            out.println(row);
        }
        out.println(c.getCount() + " rows");
    }

    static void print(Bundle b) {
        if (b == null) {
            out.println("null");
            return;
        }
        StringBuilder line = new StringBuilder();
        // Keys are sorted so that the output order is stable from run to run.
        for (String k : new java.util.TreeSet<>(b.keySet()))
            line.append(line.length() == 0 ? "" : "  ").append(k).append('=').append(b.get(k));
        out.println(line);
    }
}
