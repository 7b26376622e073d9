/*
 * Drives PluginActivity, its account dialog and the MailRuActivity and OAuthActivity sign-in
 * screens through clicks, typed text and activity results under Robolectric, then checks what
 * CloudAccounts stored. Tests seed accounts with store and open the screen with start. They reach
 * dialog widgets through view, which reads activity.dialog, so a row must be clicked to open the
 * dialog first. The list holds Add account at 0, one row per account, then Export / import and
 * About as the last two. Work finished off the main thread is awaited with waitFor, which polls
 * while running the main looper.
 */
package ru.dornezo.zarchivercloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dropbox.core.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import accounts.CloudAccount;
import accounts.CloudAccounts;
import accounts.ListItem;
import crypto.CryptoHelper;
import ru.dornezo.zarchivercloud.view.EditPassword;
import stubs.mailru.MailRuServer;
import stubs.mediafire.MediaFireServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
    /**
     * Set by start; view reads the currently open dialog from it.
     */
    PluginActivity activity;
    /**
     * Kept so a test can pause and resume the screen, which makes it read an external sign-in
     * result.
     */
    ActivityController<PluginActivity> controller;

    @Test
    public void listShowsAddAccountsExportImportAndAbout() {
        // Type 0 shows as WebDAV and type 3 as Dropbox, whose stored password here is "{}" with no
        // server or user.
        store("Work", 0, "https://127.0.0.1/dav", "me", "secret");
        store("Files", 3, null, null, "{}");
        start();
        // Five rows: Add account, the two stored accounts, Export / import and About.
        assertEquals(5, rows());
        assertEquals("Add account", row(0).title);
        assertEquals("Work", row(1).title);
        assertEquals("WebDAV", row(1).subtitle);
        assertEquals("Dropbox", row(2).subtitle);
        assertTrue(row(2).icon != null && row(2).icon.getIntrinsicWidth() > 0);
        assertEquals("Export / import", row(3).title);
        // The last row opens the About dialog, whose message names the version.
        click(4);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("version 1.0"));
    }

    @Test
    public void saveRefusesEachMissingFieldThenStoresTheAccount() {
        start();
        // A blank dialog starts on type 0, which shows the summary and host rows and hides the
        // root row.
        click(0);
        assertEquals(View.VISIBLE, view(R.id.row_summary).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.row_host).getVisibility());
        assertEquals(View.GONE, view(R.id.row_root).getVisibility());
        // Each empty required field is refused with the same toast, and focus moves to that field
        // while the dialog stays open.
        assertRefused(R.id.title, "Fill in every field of the account");
        type(R.id.title, "Work");
        assertRefused(R.id.summary, "Fill in every field of the account");
        type(R.id.summary, "https://127.0.0.1/dav");
        assertRefused(R.id.user, "Fill in every field of the account");
        // Type 1 swaps the visible rows and asks for a sign-in token, so no field focus is checked
        // for that refusal.
        select(1);
        assertEquals(View.GONE, view(R.id.row_summary).getVisibility());
        assertEquals(View.GONE, view(R.id.row_host).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.row_root).getVisibility());
        assertRefused(0, "Sign in to get a token first");
        // Switching back to type 0 keeps the title and address typed earlier.
        select(0);
        type(R.id.user, "me");
        type(R.id.pswd, "secret");
        view(R.id.save).performClick();
        // A successful save closes the dialog before the list reloads.
        assertFalse(activity.dialog != null && activity.dialog.isShowing());
        // Four rows now: Add account, the new account, Export / import and About.
        waitFor(() -> rows() == 4);
        assertEquals("Work", row(1).title);
        CloudAccount saved = CloudAccounts.loadAccount(activity, row(1).key);
        assertEquals("https://127.0.0.1/dav|me|secret", saved.server + "|" + saved.user + "|" + saved.password);
        // The provider sees the saved account too, listing it under get=accounts for an accepted
        // calling package.
        RemoteFSProvider provider = Robolectric.buildContentProvider(RemoteFSProvider.class).create("ru.dornezo.zarchivercloud").get();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage("ru.dornezo.zarchiver");
        Cursor accounts = provider.query(Uri.parse("content://ru.dornezo.zarchivercloud/"), new String[]{"_name", "_id"}, "get=accounts", null, null);
        assertTrue(accounts.moveToFirst());
        assertEquals("Work", accounts.getString(0));
    }

    @Test
    public void testAccountShowsProgressThenSuccessOrTheProvidersErrorText() {
        start();
        click(0);
        // A local WebDAV server with these credentials is expected on port 8081, so the test
        // connection succeeds.
        type(R.id.summary, "http://127.0.0.1:8081");
        type(R.id.user, "dav");
        type(R.id.pswd, "dav-pass");
        assertTested("Connection succeeded");
        // Port 1 refuses, and the toast carries the connection error's own text.
        type(R.id.summary, "http://127.0.0.1:1");
        assertTested("Failed to connect to /127.0.0.1:1");
    }

    @Test
    public void signInStartsEachProvidersFlowAndSaveStoresWhatItReturns() {
        start();
        click(0);
        ShadowActivity shadow = shadowOf(activity);
        // Type 3 starts AuthActivity and marks a sign-in as started.
        select(3);
        view(R.id.login).performClick();
        assertEquals(AuthActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.loginStarted);
        // Dropbox's sign-in returns no activity result: its outcome is read when the list is back.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "dbtoken").putExtra("ACCESS_SECRET", "dbsecret").putExtra("UID", "7");
        // Pausing and resuming makes the screen read AuthActivity.result and clear loginStarted.
        controller.pause().resume();
        // The result is static, so it is cleared to keep it from reaching later tests.
        AuthActivity.result = null;
        assertTrue(activity.token.contains("dbsecret"));
        assertFalse(activity.loginStarted);
        select(6);
        view(R.id.login).performClick();
        // Type 6 starts its sign-in for a result with request code 100.
        assertEquals(100, shadow.getNextStartedActivityForResult().requestCode);
        select(8);
        view(R.id.login).performClick();
        // Type 8 reuses MailRuActivity, told the provider by the protocol extra.
        Intent mediaFire = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MailRuActivity.class.getName(), mediaFire.getComponent().getClassName());
        assertEquals(8, mediaFire.getIntExtra("protocol", 0));

        // For type 4 the typed e-mail is passed to MailRuActivity to fill its form.
        select(4);
        type(R.id.user, "me@mail.ru");
        view(R.id.login).performClick();
        Intent mailRu = shadow.getNextStartedActivityForResult().intent;
        assertEquals("me@mail.ru|4", mailRu.getStringExtra("user") + "|" + mailRu.getIntExtra("protocol", 0));
        // The simulated sign-in result supplies the token, user and password that save then
        // stores.
        shadow.receiveResult(mailRu, Activity.RESULT_OK, new Intent().putExtra("token", "sdcs=1;").putExtra("user", "me@mail.ru").putExtra("pwd", "pw"));
        type(R.id.title, "Mail");
        view(R.id.save).performClick();
        // Key "0" is the first account saved in this run's fresh preferences.
        CloudAccount mail = CloudAccounts.loadAccount(activity, "0");
        assertEquals("sdcs=1;|me@mail.ru|pw|4", mail.server + "|" + mail.user + "|" + mail.password + "|" + mail.providerType);
        waitFor(() -> rows() == 4);
        click(1); // an edit keeps the stored sign-in
        type(R.id.title, "Mail 2");
        view(R.id.save).performClick();
        mail = CloudAccounts.loadAccount(activity, "0");
        assertEquals("Mail 2|sdcs=1;|me@mail.ru|pw", mail.title + "|" + mail.server + "|" + mail.user + "|" + mail.password);

        // Type 1 signs in through OAuthActivity, whose WebView reads the token from the redirect
        // URL's fragment.
        waitFor(() -> rows() == 4);
        click(0);
        select(1);
        view(R.id.login).performClick();
        Intent yandex = shadow.getNextStartedActivityForResult().intent;
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, yandex).setup().get();
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/#access_token=tok1&token_type=bearer", null);
        // Seeing access_token in the started page finishes the sign-in screen at once.
        assertTrue(oauth.isFinishing());
        shadow.receiveResult(yandex, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        type(R.id.title, "Disk");
        view(R.id.save).performClick();
        // The second account gets key "1", and this sign-in stores its token as the password.
        assertEquals("tok1", CloudAccounts.loadAccount(activity, "1").password);
    }

    @Test
    public void mailRuAndMediaFireSignInGiveTheWrongPasswordTextThenReturnTheSession() throws Exception {
        // Both servers accept only this e-mail and password, so "wrong" fails and "pw" signs in.
        MailRuServer.start(Files.createTempDirectory("mailru").toFile(), "me@mail.ru", "pw");
        MediaFireServer.start(Files.createTempDirectory("mediafire").toFile(), "me@mail.ru", "pw");
        for (int protocol : new int[]{4, 8}) {
            Intent intent = new Intent().putExtra("title", "Sign in").putExtra("protocol", protocol).putExtra("user", "me@mail.ru");
            MailRuActivity screen = Robolectric.buildActivity(MailRuActivity.class, intent).setup().get();
            // Cleared so waitFor below sees only the toast produced by this attempt.
            ShadowToast.reset();
            ((EditText) screen.findViewById(R.id.pswd)).setText("wrong");
            screen.findViewById(R.id.login).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Authentication failed: check the user name and password", ShadowToast.getTextOfLatestToast());
            ((EditText) screen.findViewById(R.id.pswd)).setText("pw");
            screen.findViewById(R.id.login).performClick();
            // A correct password finishes the screen, with the token, user and password in its
            // result.
            waitFor(screen::isFinishing);
            Intent result = shadowOf(screen).getResultIntent();
            assertTrue(result.getStringExtra("token").contains(protocol == 4 ? "sdcs=" : "user="));
            assertEquals("me@mail.ru|pw", result.getStringExtra("user") + "|" + result.getStringExtra("pwd"));
        }
    }

    // The eye's touch zone (its icon and 50 px beside it) lies at the field's end, in the field's
    // own coordinates, although the form's padding moves the field off its parent's edge.
    @Test
    public void onlyATapInTheEyesZoneTogglesThePassword() {
        // Both layout directions run, since the eye sits at the field's end: right in LTR, left in
        // RTL.
        for (String direction : new String[]{"ldltr", "ldrtl"}) {
            RuntimeEnvironment.setQualifiers("+" + direction);
            MailRuActivity screen = Robolectric.buildActivity(MailRuActivity.class, new Intent().putExtra("protocol", 4)).setup().get();
            // Idling lets layout run, so getLeft and getWidth hold real values.
            idle();
            EditPassword field = screen.findViewById(R.id.pswd);
            // The field is offset by the form's padding, so coordinates taken from the parent
            // would miss the zone.
            assertTrue(field.getLeft() > 1);
            int zone = field.hiddenIcon.getBounds().width() + 50;
            boolean rtl = direction.equals("ldrtl");
            // A tap one pixel outside the zone, at width minus zone minus 1 in LTR or zone plus 1
            // in RTL, must not toggle.
            tap(field, rtl ? zone + 1 : field.getWidth() - zone - 1);
            assertFalse(field.passwordVisible);
            // One pixel inside the zone toggles the password to visible.
            tap(field, rtl ? zone - 1 : field.getWidth() - zone + 1);
            assertTrue(field.passwordVisible);
        }
    }

    static void tap(View view, int x) {
        // Only an ACTION_UP at (x, 1) is dispatched, which is enough to trigger the toggle.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheAccount() {
        store("Work", 0, "https://127.0.0.1/dav", "me", "secret");
        store("Home", 7, "sftp://127.0.0.1", "me", "pw");
        start();
        click(1);
        view(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this account?", shadowOf(confirm).getMessage().toString());
        // Deletion happens only after the positive button of the confirmation.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows() == 4);
        // After deleting Work, Home moves to row 1, and key "0" now holds its address.
        assertEquals("Home", row(1).title);
        assertEquals("sftp://127.0.0.1", CloudAccounts.loadAccount(activity, "0").server);
    }

    @Test
    public void exportThenImportAlsoTheOlderFormatAndRefuseAWrongFile() throws Exception {
        store("Work", 0, "https://127.0.0.1/dav", "me", "secret");
        start();
        File file = File.createTempFile("accounts", ".profile");
        // Item 0 of the Export / import dialog exports and item 1 imports, each through a document
        // picker.
        pickProfileFile(0, file, "Accounts exported");
        assertTrue(Files.readAllLines(file.toPath()).get(0).startsWith("ZA Cloud Profile file"));
        // Clearing the preferences removes every account, so the import alone must restore Work.
        activity.getSharedPreferences("ZArchiverCloud", Context.MODE_PRIVATE).edit().clear().commit();
        pickProfileFile(1, file, "Accounts imported");
        waitFor(() -> rows() == 4);
        CloudAccount imported = CloudAccounts.loadAccount(activity, row(1).key);
        assertEquals("Work|https://127.0.0.1/dav|me|secret", imported.title + "|" + imported.server + "|" + imported.user + "|" + imported.password);

        // The older format has a header line and two lines each encrypted by CryptoHelper with the
        // UTF-8 bytes of "ZArchiverCloud"; the record's fields are joined by "~`".
        byte[] oldKey = "ZArchiverCloud".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), ("ZA Cloud Profile file\n" + CryptoHelper.encrypt("ZAC:1", oldKey) + "\n"
                + CryptoHelper.encrypt("Old~`ftp://127.0.0.1~`u~`p~`7", oldKey) + "\n").getBytes(StandardCharsets.UTF_8));
        pickProfileFile(1, file, "Accounts imported");
        // The older record is added to the restored account, giving five rows.
        waitFor(() -> rows() == 5);
        assertEquals("Old|FTP", row(2).title + "|" + row(2).subtitle);

        // A file without the expected header is refused with a toast.
        Files.write(file.toPath(), "not a profile\nat all\n".getBytes(StandardCharsets.UTF_8));
        pickProfileFile(1, file, "Wrong profile file");
    }

    void pickProfileFile(int action, File file, String message) {
        ShadowToast.reset();
        // The second-to-last row is Export / import.
        click(rows() - 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action == 0 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's result is faked to point at the temp file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** The WebDAV server of scripts/server-webdav.sh; port 1 refuses. */
    void assertTested(String message) {
        ShadowToast.reset();
        view(R.id.test).performClick();
        // The progress dialog appears at once, is gone by the time the toast arrives, and the
        // toast must contain the message.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(message));
    }

    void store(String title, int type, String server, String user, String pwd) {
        CloudAccount account = new CloudAccount();
        account.title = title;
        account.providerType = type;
        account.server = server;
        account.user = user;
        account.password = pwd;
        // A plain Activity serves as the context, so accounts can be stored before PluginActivity
        // exists.
        CloudAccounts.addAccount(Robolectric.buildActivity(Activity.class).get(), account);
    }

    void start() {
        controller = Robolectric.buildActivity(PluginActivity.class).setup();
        activity = controller.get();
        // The list is filled asynchronously, so start waits until the adapter has rows.
        waitFor(() -> rows() > 0);
    }

    ListView list() {
        return activity.findViewById(R.id.list);
    }

    int rows() {
        // A missing adapter counts as zero rows, so waitFor can poll before the list loads.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount();
    }

    ListItem row(int i) {
        return (ListItem) list().getItemAtPosition(i);
    }

    void click(int i) {
        shadowOf(list()).performItemClick(i);
        // Idling runs the click's posted work, such as opening the dialog.
        idle();
    }

    View view(int id) {
        return activity.dialog.findViewById(id);
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void select(int providerType) {
        ((Spinner) view(R.id.protocol)).setSelection(providerType);
        idle();
    }

    void assertRefused(int focused, String message) {
        view(R.id.save).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.dialog.isShowing());
        // Zero means no field is expected to take focus.
        if (focused != 0)
            assertTrue(view(focused).hasFocus());
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 20 ms, about 10 seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling each round runs the main-thread work that background tasks posted.
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
