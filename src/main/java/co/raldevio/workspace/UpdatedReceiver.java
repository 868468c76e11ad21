/*
 * Posts the after-update notification and removes it again, reacting to two broadcasts. On
 * MY_PACKAGE_REPLACED it shows a notification under the fixed ID, but only when the "updates"
 * preferences hold a nonzero updating_to, which Updater writes just before opening the installer.
 * This receiver never clears that value; Updater.greet does on the next launch, and also cancels
 * the same ID. The notification's Done button sends DONE back here, which cancels it.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Follows a self-update.
 *
 * After Android replaces the app, this shows one notification saying it updated, with the two
 * buttons the user needs: Open, to bring it back, and Done, to make the notification go away.
 *
 * It posts only when the app itself asked for the update (the "updating_to" pref is set just before
 * the installer is opened); any other package replacement gets no notification.
 */
public final class UpdatedReceiver extends BroadcastReceiver {

	/** The notification's fixed id, so it replaces itself instead of stacking up. */
	static final int ID = 7101;

	/** The "Done" button. Just a receiver so that it can cancel a notification this app posted. */
	static final String DONE = "co.raldevio.workspace.UPDATE_DONE";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;

		// DONE is tested first because it arrives with no package change; it only cancels,
		// whatever the preference says.
		if (DONE.equals(intent.getAction())) {
			nm.cancel(ID);
			return;
		}
		if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

		// The version that asked. Nothing there means this wasn't ours, and silence is the right answer.
		int asked = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE).getInt("updating_to", 0);
		if (asked == 0) return;

		// The channel is created on every post; for an id that already exists, Android keeps the
		// user's own channel settings.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel c = new NotificationChannel("updates",
				"App updates", NotificationManager.IMPORTANCE_HIGH);
			c.setDescription("Says when the app has updated, with a button to open it again");
			nm.createNotificationChannel(c);
		}

		// "Open" starts the app from here, in a new task.
		PendingIntent open = PendingIntent.getActivity(ctx, 1,
			new Intent(ctx, MainActivity.class).setAction(Updater.INSTALLED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Request codes 1 and 2 keep the Open and Done PendingIntents separate.
		PendingIntent done = PendingIntent.getBroadcast(ctx, 2,
			new Intent(ctx, UpdatedReceiver.class).setAction(DONE),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String app = ctx.getString(R.string.app_name);
		Notification.Builder b = Build.VERSION.SDK_INT >= 26
			? new Notification.Builder(ctx, "updates")
			: new Notification.Builder(ctx);

		b.setSmallIcon(android.R.drawable.stat_sys_download_done)
		 .setContentTitle(app + " updated \u2713")
		 .setContentText("Now on version " + BuildConfig.VERSION_NAME + ". Tap Open to start it again.")
		 .setContentIntent(open)
		 .setAutoCancel(true)
		 .setPriority(Notification.PRIORITY_HIGH)
		 .setDefaults(Notification.DEFAULT_ALL)
		 .addAction(new Notification.Action.Builder(null, "Open", open).build())
		 .addAction(new Notification.Action.Builder(null, "Done", done).build());

		// The fixed ID makes a repeat replace the earlier notification, and lets greet and Done
		// cancel it without any stored state.
		try { nm.notify(ID, b.build()); }
		catch (SecurityException ignored) { /* the user said no to POST_NOTIFICATIONS; nothing to show */ }
	}
}
