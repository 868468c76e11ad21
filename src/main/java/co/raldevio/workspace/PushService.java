/*
 * Turns incoming Firebase data messages into Android notifications, and passes refreshed tokens on
 * to Push.remember. onMessageReceived reads string fields from the data map and takes one of three
 * paths: a non-empty clear cancels a posted notification, a missing or empty title drops the
 * message, and anything else builds and posts a notification. Showing and clearing agree on
 * identity: a notification is posted under its tag, with the tag's hashCode as its id, so a later
 * clear with the same tag cancels exactly that one.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Background delivery: turns a push message into a notification; tapping it opens the mailbox.
 *
 * The payload comes in three kinds:
 *   - clear=&lt;tag&gt;             → take that notification back down
 *   - title, body, url, tag      → show a notification
 *   - anything without a title   → ignored
 */
public class PushService extends FirebaseMessagingService {

	/** The normal channel for messages and notifications. */
	static final String CHANNEL = "messages";

	/** Conversations you muted: shown without a sound. Its own channel so the user can tune it with Android's slider. */
	static final String QUIET = "quiet";

	@Override public void onNewToken(String token) {
		Push.remember(this, token);
	}

	@Override public void onMessageReceived(RemoteMessage m) {
		Map<String, String> d = m.getData();          // FCM strings all the way down
		String title = d.get("title"), body = d.get("body"), url = d.get("url"), tag = d.get("tag");

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Without the manager, neither a cancel nor a post can happen, so the message is dropped.
		if (nm == null) return;

		// Server-driven dismissal: `clear: <tag>` takes that notification down. The id is the same
		// hashCode the show path uses, so cancel(tag, id) matches exactly.
		String clear = d.get("clear");
		if (clear != null && !clear.isEmpty()) {
			nm.cancel(clear, clear.hashCode());
			return;
		}

		if (title == null || title.isEmpty()) return;  // not ours to act on

		// `silent: 1` marks a message from a conversation the user muted: shown on the quiet channel,
		// with low priority and no sound.
		final boolean silent = "1".equals(d.get("silent"));

		if (Build.VERSION.SDK_INT >= 26) {
			// Channels are created lazily, on the first message that needs them; the quiet channel
			// only appears once a silent message arrives.
			if (nm.getNotificationChannel(CHANNEL) == null) {
				NotificationChannel c = new NotificationChannel(CHANNEL, "Messages and notifications",
					NotificationManager.IMPORTANCE_HIGH);
				c.setDescription("New email in your Inbox");
				nm.createNotificationChannel(c);
			}
			if (silent && nm.getNotificationChannel(QUIET) == null) {
				NotificationChannel cq = new NotificationChannel(QUIET, "Muted conversations",
					NotificationManager.IMPORTANCE_LOW);
				cq.setDescription("Messages in conversations you muted: shown without a sound");
				nm.createNotificationChannel(cq);
			}
		}

		// Tapping the notification opens the given URL when it is on the mailbox's own address;
		// anything else falls back to the mailbox itself.
		Uri open = Uri.parse("https://inbox.example/");
		// A slash is added to the url before the prefix test, so both the bare host and paths under
		// it count as known, but not other hosts that begin with the same name; a null url keeps the fallback.
		boolean known = url != null && (url + "/").startsWith("https://inbox.example/");
		if (known) open = Uri.parse(url);

		// SINGLE_TOP: if the mailbox is already on top, it gets the new intent instead of a second copy.
		Intent go = new Intent(this, MainActivity.class)
			.setAction(Intent.ACTION_VIEW).setData(open)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The tag, or the title when there is none, gives one number that serves as both this
		// PendingIntent's request code and the notification id, so a second message for the same
		// tag replaces the first instead of stacking.
		int req = (tag != null ? tag : title).hashCode();
		PendingIntent pi = PendingIntent.getActivity(this, req, go,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// From API 26 the channel's importance decides sound and heads-up; the priority set below
		// only governs older versions, which have no channels.
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, silent ? QUIET : CHANNEL) : new Notification.Builder(this);
		b.setSmallIcon(R.drawable.ic_stat)
		 .setColor(0xFFE8850C)
		 .setContentTitle(title)
		 .setContentText(body)
		 .setStyle(new Notification.BigTextStyle().bigText(body))
		 .setContentIntent(pi)
		 .setAutoCancel(true)
		 .setWhen(System.currentTimeMillis())
		 .setShowWhen(true);
		if (silent) {
			b.setPriority(Notification.PRIORITY_LOW);          // doesn't heads-up or peek
		} else {
			b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
		}

		/* Quick actions. The server sends `acts` as a csv ("reply,read"); they are keyed on the tag,
		   so without one there are none. "reply" gets an inline Reply, "read" a Mark as read. */
		String acts = d.get("acts");
		if (acts != null && tag != null) {
			Icon icon = Icon.createWithResource(this, R.drawable.ic_stat);
			if (acts.contains("reply")) {
				// Mutable, so that Android can fill in the typed text under NoteAction.TEXT.
				PendingIntent p = PendingIntent.getBroadcast(this, (tag + "|reply").hashCode(),
					NoteAction.intent(this, "reply", tag, d), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				b.addAction(new Notification.Action.Builder(icon, "Reply", p)
					.addRemoteInput(new RemoteInput.Builder(NoteAction.TEXT).setLabel("Reply").build()).build());
			}
			if (acts.contains("read")) {
				// The request code mixes the tag with "|read" so this broadcast's PendingIntent
				// stays apart from the content intent, which uses the tag's own hash.
				PendingIntent p = PendingIntent.getBroadcast(this, (tag + "|read").hashCode(),
					NoteAction.intent(this, "read", tag, d), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				b.addAction(new Notification.Action.Builder(icon, "Mark as read", p).build());
			}
		}

		// Without a tag, notifications share the fixed tag "raldevio" and differ only by the title's
		// hash.
		try { nm.notify(tag != null ? tag : "raldevio", req, b.build()); }
		catch (SecurityException denied) { /* the user said no to POST_NOTIFICATIONS; nothing to show */ }
	}
}
