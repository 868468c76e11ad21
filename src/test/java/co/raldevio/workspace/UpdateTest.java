/*
 * Drives self-update end to end against a LocalServer that answers the manifest and APK paths.
 * Each test launches or builds MainActivity, waits for the dialogs, toasts or notifications that
 * follow, and clicks through them. The tests cover the automatic offer and its snooze, required
 * updates, manual checks, checksum rejection, the install-permission detour with its installer
 * intent, and the post-update message. The updates preferences are seeded and read directly to
 * control check timing and the pending-update marker.
 */
package co.raldevio.workspace;

import static co.raldevio.workspace.TestApp.call;
import static co.raldevio.workspace.TestApp.launch;
import static co.raldevio.workspace.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Self-update against an update manifest and an APK served by this machine as the update server would. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Starts with the zip signature bytes P, K, 3, 4; the same bytes are served as the APK and
     * later compared with what the installer can read.
     */
    private static final byte[] APK = "PK\3\4 the 1.1.15 build".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE);

    /**
     * The manifest's sha256 is computed over published, while the APK path always returns APK.
     * Passing anything other than APK therefore makes the served file fail the checksum.
     */
    private static LocalServer server(boolean required, byte[] published) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(published)) sha.append(String.format("%02x", b));
        return new LocalServer().answer("/app/mail-115.apk", 200, APK).answer("/app/android.json", 200,
            "{\"update\":true,\"version_code\":115,\"version_name\":\"1.1.15\",\"size\":3500000,\"notes\":\"Faster search\","
            + "\"required\":" + required + ",\"url\":\"https://dashboard.workspace.example/app/mail-115.apk\",\"sha256\":\"" + sha + "\"}");
    }

    /**
     * Keeps polling until the newest AlertDialog carries this exact title, so any earlier dialog
     * still on record cannot satisfy the wait.
     */
    private static AlertDialog dialog(String title) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs whatever the click handler posted to the main thread before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void automaticCheckOffersTheUpdateAndLaterSnoozesIt() throws Exception {
        try (LocalServer server = server(false, APK)) {
            ActivityController<MainActivity> c = launch(null);
            AlertDialog offer = dialog("Update Raldevio Mail");
            // The size of 3500000 bytes divided by 1024 is about 3417.97, and the expected text
            // shows 3417.
            assertEquals("Version 1.1.15 is ready (3417 KB). You have 1.1.14.\n\nWhat's new:\nFaster search",
                shadowOf(offer).getMessage().toString());
            click(offer, AlertDialog.BUTTON_NEGATIVE);   // Later
            c.pause().resume();                            // within 15 minutes of the last check: none
            // Gives any check triggered by this resume time to reach the server; the manifest
            // should still have been fetched only once.
            Thread.sleep(200);
            assertEquals(1, server.seen.size());
            // A zero check time puts the last check far in the past, so the next resume checks
            // again.
            prefs.edit().putLong("checked", 0).apply();                    // past the 15 minutes between checks
            c.pause().resume();
            waitFor(() -> prefs.getLong("checked", 0) != 0);
            // Once the check is recorded, waiting and idling gives a second offer time to appear;
            // assertSame shows that none did, because Later snoozed that version.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, server.seen.size());
            assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test public void requiredUpdateHasNoLater() throws Exception {
        try (LocalServer server = server(true, APK)) {
            launch(null);
            AlertDialog offer = dialog("Update Raldevio Mail");
            assertTrue(shadowOf(offer).getMessage().toString().endsWith("\n\nThis update is required."));
            assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertFalse(shadowOf(offer).isCancelable());
        }
    }

    @Test public void manualCheckSaysLatestOrFailure() throws Exception {
        try (LocalServer server = new LocalServer().answer("/app/android.json", 200, "{\"update\":false}")) {
            // The activity is only created, never resumed as launch does, and checkForUpdates goes
            // through the bridge as the page would call it.
            call(Robolectric.buildActivity(MainActivity.class).create().get(), "checkForUpdates");
            waitFor(() -> "You have the latest version (1.1.14).".equals(ShadowToast.getTextOfLatestToast()));
        }
        // A 500 answer must produce the failure toast, not the up-to-date one.
        try (LocalServer server = new LocalServer().answer("/app/android.json", 500, "")) {
            call(Robolectric.buildActivity(MainActivity.class).create().get(), "checkForUpdates");
            waitFor(() -> "Couldn't check for updates. Check your internet.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test public void badChecksumDeletesTheDownload() throws Exception {
        try (LocalServer server = server(false, "another build".getBytes())) {
            launch(null);
            click(dialog("Update Raldevio Mail"), AlertDialog.BUTTON_POSITIVE);
            // After a checksum mismatch the retry dialog is shown and no downloaded file is left
            // behind.
            assertEquals("Try again", dialog("The update didn't download").getButton(AlertDialog.BUTTON_POSITIVE).getText());
            assertFalse(UpdateFile.file(app).exists());
        }
    }

    @Test public void downloadIsCheckedThenInstalledOnceAllowed() throws Exception {
        try (LocalServer server = server(false, APK)) {
            ActivityController<MainActivity> c = launch(null);
            click(dialog("Update Raldevio Mail"), AlertDialog.BUTTON_POSITIVE);
            click(dialog("Ready to install version 1.1.15"), AlertDialog.BUTTON_POSITIVE);
            // The target version code is stored before installation starts, so a later launch or
            // the receiver can tell that an update was in progress.
            assertEquals(115, prefs.getInt("updating_to", 0));

            click(dialog("Allow updates"), AlertDialog.BUTTON_POSITIVE);
            // With installs not yet allowed, accepting opens the unknown-sources settings for this
            // package, not the installer.
            Intent settings = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:co.raldevio.mail", settings.getDataString());
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);   // the user allowed it
            // After the permission is granted, resuming the activity is what starts the installer.
            c.pause().resume();

            Intent installer = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(UpdateFile.uri(app), installer.getData());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reading through the content URI checks that the installer gets the verified bytes
            // unchanged.
            try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(APK, apk.readAllBytes());
            }
        }
    }

    @Test public void nextLaunchSaysUpdatedOnce() throws Exception {
        // Seeds a pending-update marker together with a leftover download, as if an install had
        // just finished.
        prefs.edit().putInt("updating_to", 114).apply();
        Files.write(UpdateFile.file(app).toPath(), APK);
        launch(null);
        AlertDialog updated = dialog("Updated ✓");
        assertFalse(prefs.contains("updating_to"));
        assertFalse(UpdateFile.file(app).exists());
        launch(null);
        // A second launch shows no new dialog, because the first launch cleared the marker.
        assertSame(updated, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void receiverSaysUpdatedOnlyWhenAskedAndDoneTakesItDown() throws Exception {
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without the marker, a package-replaced broadcast posts no notification.
        assertEquals(0, shown.size());

        prefs.edit().putInt("updating_to", 115).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Notification.Action[] buttons = shown.getNotification(UpdatedReceiver.ID).actions;
        assertEquals("Open", buttons[0].title);
        assertEquals(Updater.INSTALLED, shadowOf(buttons[0].actionIntent).getSavedIntent().getAction());
        assertEquals("Done", buttons[1].title);
        // Firing the Done action removes the notification again.
        buttons[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown.size());
    }
}
