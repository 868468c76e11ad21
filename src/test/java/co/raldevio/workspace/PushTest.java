/*
 * Exercises PushService and NoteAction as FCM and the notification shade would: push hands a
 * RemoteMessage built from key/value pairs to a fresh service, posted looks the result up by tag,
 * and the action tests fire the notification's PendingIntents against a LocalServer that records
 * each request, carrying the session cookie set before every test.
 */
package co.raldevio.workspace;

import static co.raldevio.workspace.TestApp.call;
import static co.raldevio.workspace.TestApp.launch;
import static co.raldevio.workspace.TestApp.page;
import static co.raldevio.workspace.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** PushService handed messages and tokens as FCM hands them, and NoteAction reached through the notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager shown;

    @Before public void signedIn() {
        shown = shadowOf(app.getSystemService(NotificationManager.class));
        CookieManager.getInstance().setCookie("https://inbox.example/", "sid=abc");
    }

    /**
     * Arguments alternate key and value; an odd count throws on data[i + 1].
     */
    private static void push(String... data) {
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(b));
    }

    /**
     * Notifications are looked up by tag with the tag's hashCode as id, so a second post under the
     * same tag replaces the first.
     */
    private Notification posted(String tag) {
        return shown.getNotification(tag, tag.hashCode());
    }

    @Test public void messageBecomesANotificationThatOpensItsPage() {
        push("title", "Ana", "body", "Lunch?", "url", "https://inbox.example/#/mail/42", "tag", "m42");
        Notification n = posted("m42");
        assertEquals("messages", n.getChannelId());
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent, launched as it is, must open the message's own page.
        assertEquals("https://inbox.example/#/mail/42", page(launch(tap).get()).getLastLoadedUrl());

        push("title", "Ana", "body", "Lunch at one?", "tag", "m42");
        // The same tag m42 again leaves one notification, now holding the new text.
        assertEquals(1, shown.size());
        assertEquals("Lunch at one?", posted("m42").extras.getString(Notification.EXTRA_TEXT));
        push("title", "Bo", "body", "muted", "tag", "m43", "silent", "1");
        // silent=1 routes the message to the quiet channel instead of messages.
        assertEquals("quiet", posted("m43").getChannelId());
        push("title", "Cy", "url", "https://inbox.example.other/x", "tag", "m45");
        // inbox.example.other shares the prefix but not the host, so the tap falls back to the
        // inbox root.
        assertEquals("https://inbox.example/", shadowOf(posted("m45").contentIntent).getSavedIntent().getDataString());
    }

    @Test public void clearTakesItDownAndNoTitleIsIgnored() {
        push("title", "Ana", "body", "Lunch?", "tag", "m42");
        push("clear", "m42");
        push("body", "no title", "tag", "m44");
        // clear took m42 down, and a message with no title is never shown, leaving none.
        assertEquals(0, shown.size());
    }

    @Test public void markAsReadPostsAndRemovesTheNotification() throws Exception {
        try (LocalServer inbox = new LocalServer().answer("/api/read", 200, "")) {
            push("title", "Ana", "tag", "m42", "mid", "42", "ch", "7", "acts", "reply,read");
            Notification.Action[] acts = posted("m42").actions;
            assertEquals("Reply", acts[0].title);
            assertEquals(NoteAction.TEXT, acts[0].getRemoteInputs()[0].getResultKey());
            assertEquals("Mark as read", acts[1].title);
            // Sending the action's PendingIntent plays the user's tap on Mark as read.
            acts[1].actionIntent.send();
            waitFor(() -> shown.size() == 0);
            // LocalServer records method, path, Cookie header and body, so this pins one POST with
            // the session cookie and the message id as JSON.
            assertEquals(List.of("POST /api/read sid=abc {\"mid\":\"42\"}"), inbox.seen);
        }
    }

    @Test public void replyPostsTheTypedTextAndNothingWhenEmpty() throws Exception {
        try (LocalServer inbox = new LocalServer().answer("/api/chat/reply", 200, "")) {
            push("title", "Ana", "tag", "m42", "mid", "42", "ch", "7", "acts", "reply");
            // Whitespace-only text must post nothing; idling the main looper lets the broadcast
            // finish, and the notification is still there afterwards.
            type(posted("m42").actions[0], "  ");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shown.size());
            type(posted("m42").actions[0], "On my way");
            waitFor(() -> shown.size() == 0);
            assertEquals(List.of("POST /api/chat/reply sid=abc {\"ch\":\"7\",\"to\":\"42\",\"text\":\"On my way\"}"), inbox.seen);
        }
    }

    /** What Android does with the inline reply's text: fills it into the action's broadcast. */
    private void type(Notification.Action reply, String text) throws Exception {
        // addResultsToIntent packs the typed text under NoteAction.TEXT, as the system does,
        // before the reply PendingIntent is sent with it.
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NoteAction.TEXT, text);
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.actionIntent.send(app, 0, typed);
    }

    @Test public void failedActionsTurnIntoTryAgain() throws Exception {
        for (int code : new int[] { 401, 500, 0 }) {
            try (LocalServer inbox = code == 0 ? new LocalServer() : new LocalServer().answer("/api/read", code, "")) {
                // Closing the server at once makes the request fail to connect, the case code 0
                // stands for.
                if (code == 0) inbox.close();   // no connection
                push("title", "Ana", "tag", "m42", "mid", "42", "acts", "read");
                posted("m42").actions[0].actionIntent.send();
                // A failed action reposts the notification under the same tag without buttons, so
                // its actions become null.
                waitFor(() -> posted("m42").actions == null);
            }
            // 401 asks the user to sign in again, while a lost connection and any other status
            // code each get their own text.
            assertEquals(code == 401 ? "Open the app and sign in, then try again."
                : code == 0 ? "No connection. Open the app to try again." : "Not sent. Open the app to try again.",
                posted("m42").extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test public void newTokenReachesThePage() throws Exception {
        Robolectric.setupService(PushService.class).onNewToken("tok-1");
        // The token PushService received is what the bridge's pushToken returns to a later page.
        assertEquals("tok-1", call(launch(null).get(), "pushToken"));
    }

    @Test public void notificationPermissionIsAskedOncePerInstallation() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(launch(null).get()).getLastRequestedPermission().requestedPermissions[0]);
        // The second launch requests nothing, so the ask is made once, not on every start.
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }
}
