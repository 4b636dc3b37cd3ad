/*
 * Drives AboutActivity under Robolectric to check sign-out and its server-side effect, the link
 * and mail intents, the bundled quick start guide served through a content provider, and the
 * update path from checking a release through download, hash check, installer session and
 * InstallReceiver's answers. Helpers find views by their visible text, read the intents the
 * activity started, and poll with Phone.waitFor for work that finishes off the main thread. Each
 * test calls Phone.api() first, the same object whose base() is later restored as the wb.api
 * property.
 */
package app.alnelix.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.alnelix.login.ApiClient;
import app.alnelix.login.AppUtils;
import app.alnelix.login.UpdateInfo;
import app.alnelix.stubs.ApiServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The application context, used for shared preferences, the package manager, assets, the
     * content resolver and recorded broadcasts.
     */
    private Application app;

    @Before
    public void startServer() throws Exception {
        Phone.api();
        app = (Application) Phone.context();
    }

    private static AboutActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks when this returns.
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    private static void tap(AboutActivity activity, String label) {
        Phone.view(activity, label).performClick();
    }

    private static Intent started(AboutActivity activity) {
        // Each call consumes one recorded intent, so successive calls return intents in the order
        // they were started, and null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text on the screen, each after a newline. */
    private static String screen(View view) {
        // Walks depth first in child order. A TextView, Button included, ends the descent, and any
        // other non-group view adds nothing. The leading newline lets shows match only the start
        // of a text, so "\nSigned in" matches a text "Signed in as ..." but not one with those
        // words mid-sentence.
        if (view instanceof TextView) return "\n" + ((TextView) view).getText();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** Whether some text on the screen starts with start. */
    private static boolean shows(AboutActivity activity, String start) {
        return screen(activity.getWindow().getDecorView()).contains("\n" + start);
    }

    /** The body of a mailto: draft to help, decoded. */
    private static String mailBody(Intent mail) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getDataString();
        assertTrue(uri, uri.startsWith("mailto:help@vendor.example?"));
        // Takes everything after "&body=" (6 characters), so the body is expected to be the last
        // query parameter; Uri.decode turns the percent-escapes back into text.
        return Uri.decode(uri.substring(uri.indexOf("&body=") + 6));
    }

    @Test
    public void signOutClearsTokenAndServerRevokesIt() throws Exception {
        // Kept so the same token can be used for an upload after the app has dropped it.
        String token = Phone.signIn();
        AboutActivity activity = open();
        Phone.view(activity, "Signed in as Ada Lovelace");

        tap(activity, "Sign out of this phone");

        // A null read means the "token" key is gone from the "afig_wb" preferences file.
        assertNull(app.getSharedPreferences("afig_wb", 0).getString("token", null));
        assertEquals("Signed out.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        File raw = File.createTempFile("raw", ".dng");
        Files.write(raw.toPath(), new byte[] {1, 2, 3});
        // The upload is sent with the file's SHA-256 hex as its sha256 parameter, computed from
        // three bytes written to a temporary file.
        Map<String, String> params = Map.of("sha256", AppUtils.sha256Hex(raw));
        Exception[] refused = {null};
        Phone.waitFor(() -> { // uploads go through until the server has revoked the token
            try {
                ApiClient.uploadFile("/wp-json/demo-capture/v1/captures/WBC-AB12-CD34/file", token, params, raw);
                return false;
            } catch (Exception e) {
                // The assignment records the exception, and the comparison is true because a
                // caught exception is never null, which ends the wait with refused[0] set.
                return (refused[0] = e) != null;
            }
        });
        // The refusal surfaces as an IOException that carries the message meant for the user.
        assertTrue(refused[0] instanceof IOException);
        assertEquals("This phone was signed out. Please sign in again.", refused[0].getMessage());
    }

    @Test
    public void signedOutShowsNoAccountAndNoSignOut() {
        AboutActivity activity = open();
        // No Phone.signIn here, so neither the account line nor the sign-out row may appear.
        assertFalse(shows(activity, "Signed in"));
        assertFalse(shows(activity, "Sign out of this phone"));
    }

    @Test
    public void linksOpenTheSiteAndMailDraftsGoToHelp() throws Exception {
        Phone.signIn();
        AboutActivity activity = open();

        tap(activity, "Visit afig.app");
        Intent site = started(activity);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://vendor.example/", site.getDataString());
        tap(activity, "Privacy policy");
        assertEquals("https://vendor.example/wb-app/privacy/", started(activity).getDataString());
        tap(activity, "Help and support");
        // The help draft's body names the running app version, 1.0.6 in these tests.
        assertTrue(mailBody(started(activity)).contains("App 1.0.6"));

        tap(activity, "Delete my aFig account");
        // ShadowAlertDialog keeps the last dialog shown; the account request must first show a
        // confirmation dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(started(activity)); // nothing is drafted before the user confirms
        Button write = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Write the request", write.getText().toString());
        write.performClick();
        // Idling the main looper runs what the click posted, so the draft exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the drafted body names the signed-in account in parentheses.
        assertTrue(mailBody(started(activity)).contains("(Ada Lovelace)"));
    }

    @Test
    public void quickStartGuideIsServedReadOnlyFromTheShareProvider() throws Exception {
        AboutActivity activity = open();

        tap(activity, "Quick start guide (PDF)");

        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri guide = view.getData();
        // The guide is handed out as a content URI under the app's share provider authority.
        assertEquals("content://app.alnelix.wb.share", guide.getScheme() + "://" + guide.getAuthority());
        try (InputStream asset = app.getAssets().open("offline/aFig-WB-App-Quick-start.pdf");
             InputStream served = app.getContentResolver().openInputStream(guide)) {
            // The served stream must equal the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
        }
        // Opening the same URI for writing must throw SecurityException.
        assertThrows(SecurityException.class, () -> app.getContentResolver().openFileDescriptor(guide, "w"));
    }

    /** Taps "Check for updates" and waits for the offer of 1.0.7. */
    private static void findUpdate(AboutActivity activity) throws Exception {
        tap(activity, "Check for updates");
        // The install button appears only after the check has answered with a newer release than
        // the installed 1.0.6.
        Phone.waitFor(() -> shows(activity, "Install version 1.0.7"));
        Phone.view(activity, "Version 1.0.7 is available.");
    }

    /** Waits for the installer session's commit: Robolectric then sends its status to InstallReceiver. */
    private void waitForCommittedSession() throws Exception {
        // Robolectric sends the committed session's status as a broadcast addressed to
        // InstallReceiver, so a recorded broadcast for that class shows the commit happened;
        // exactly one session must exist afterwards.
        Phone.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
            && i.getComponent().getClassName().equals(InstallReceiver.class.getName())));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void installTapDownloadsAndCommitsAnInstallerSession() throws Exception {
        // Lets the app install packages, so the install tap goes straight to download;
        // installWithoutPermissionAsksForIt leaves this unset.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AboutActivity activity = open();
        findUpdate(activity);
        tap(activity, "Install version 1.0.7");
        waitForCommittedSession();
        Phone.view(activity, "Installing… Android will ask you to confirm.");
    }

    @Test
    public void openingWithUpdateExtraChecksAndInstallsByItself() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the "update" extra set to true, the activity checks and starts the install without
        // any tap.
        Intent intent = new Intent(app, AboutActivity.class).putExtra("update", true);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        waitForCommittedSession();
        Phone.view(activity, "Installing… Android will ask you to confirm.");
    }

    @Test
    public void installWithoutPermissionAsksForIt() throws Exception {
        AboutActivity activity = open();
        findUpdate(activity);
        tap(activity, "Install version 1.0.7");
        // Without install permission the app explains in a toast, opens the unknown-sources
        // settings for its own package, and creates no installer session.
        assertEquals("Allow aFig WB App to install updates, then go back and tap Install again.",
            ShadowToast.getTextOfLatestToast());
        Intent settings = started(activity);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:app.alnelix.wb", settings.getDataString());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updateCheckSaysLatestOrCouldNotCheck() throws Exception {
        // A second stub whose release is 1.0.6, the installed version, so the check finds nothing
        // newer.
        ApiServer same = ApiServer.start(0, ApiServer.DEFAULT_RELEASE, "1.0.6", 7);
        try {
            // The activity takes its API base from the wb.api system property when it checks, so
            // this points the next check at the second stub.
            System.setProperty("wb.api", same.base());
            AboutActivity latest = open();
            tap(latest, "Check for updates");
            Phone.waitFor(() -> shows(latest, "You have the latest version."));

            // Nothing normally listens on port 1 of the loopback address, so the connection fails
            // and the error text is shown with no install offer.
            System.setProperty("wb.api", "http://127.0.0.1:1");
            AboutActivity offline = open();
            tap(offline, "Check for updates");
            Phone.waitFor(() -> shows(offline, "Could not check: "));
            assertFalse(shows(offline, "Install version"));
        } finally {
            // Restores the shared stub and stops the second one even if an assertion failed, so
            // later tests talk to the usual server.
            System.setProperty("wb.api", Phone.api().base());
            same.stop();
        }
    }

    @Test
    public void damagedDownloadIsRefusedAndDeleted() throws Exception {
        // Points at the real download with its true length but gives 64 zeros as the expected
        // SHA-256, which the bytes do not hash to, so only the hash check can reject it.
        UpdateInfo wrong = new UpdateInfo("1.0.7", 8, Phone.api().base() + "/downloads/wb-app-1.0.7.apk",
            "0".repeat(64), ApiServer.DEFAULT_RELEASE.length());
        // The progress callback ignores the percentage; a Kotlin function type returning Unit
        // needs Unit.INSTANCE returned when called from Java.
        Exception e = assertThrows(Exception.class, () -> AppUtils.downloadUpdate(app, wrong, percent -> Unit.INSTANCE));
        assertEquals("The download is damaged. Please try again.", e.getMessage());
        // A rejected download must not be left in the cache as update.apk.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void installReceiverAsksToConfirm() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Status -1 is PackageInstaller.STATUS_PENDING_USER_ACTION: the receiver starts the
        // wrapped confirm intent, and since a receiver is not an activity the start needs
        // FLAG_ACTIVITY_NEW_TASK.
        new InstallReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, -1)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installReceiverToastsWhyTheUpdateFailed() {
        // Status 1 is PackageInstaller.STATUS_FAILURE; the toast shows the status message, or
        // "cancelled" when the intent has none.
        new InstallReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, 1)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"));
        assertEquals("Update not installed: disk full", ShadowToast.getTextOfLatestToast());

        new InstallReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, 1));
        assertEquals("Update not installed: cancelled", ShadowToast.getTextOfLatestToast());
    }
}
