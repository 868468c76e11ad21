/*
 * Checks a remote JSON manifest for a newer build, offers it in a dialog, downloads and verifies
 * the APK, and opens the system installer. Control runs check (worker thread), then offer, then
 * download (worker thread), then ready, then install, with every UI step posted back to the main
 * looper through ui. State lives in the "updates" preferences: checked holds the time of the last
 * successful check, later and later_until hold a snooze, and updating_to marks the version the
 * user chose to install, which UpdatedReceiver reads and greet clears. onResume drives automatic
 * checks and resumes an install paused for the unknown-sources permission.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Self-update outside a store: fetch a small JSON manifest, download the APK it names, make sure
 * its published SHA-256 matches, then hand it to the system package installer with one tap.
 */
final class Updater {

	/** The update manifest for the Android build. */
	static final String CHECK_URL = "https://dashboard.workspace.example/app/android.json";

	/** Action of the intent that opens the app after an install. */
	static final String INSTALLED = "co.raldevio.workspace.UPDATE_INSTALLED";

	/** Minimum time between automatic checks. */
	private static final long EVERY = 15 * 60 * 1000L;
	/** How long a "Later" holds for the same version. */
	private static final long SNOOZE = 24 * 60 * 60 * 1000L;

	private final Activity act;
	private final SharedPreferences prefs;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Set on the main thread in check and cleared in the worker's finally block, hence volatile;
	 * while it is true, further checks are ignored.
	 */
	private volatile boolean busy;
	/** The APK we just finished, waiting on the permission screen. */
	private File waiting;

	Updater(Activity act) {
		this.act = act;
		this.prefs = act.getSharedPreferences("updates", Context.MODE_PRIVATE);
	}

	/** Cheap by default; a manual check asks explicitly. */
	void onResume() {
		// waiting is only set when install found the permission missing; while it is set,
		// automatic checks are skipped.
		if (waiting != null) {
			// Coming back from "allow unknown sources" — carry on from where we stopped.
			if (canInstall()) { File f = waiting; waiting = null; install(f); }
			return;
		}
		check(false);
	}

	// ── Looking ─────────────────────────────────────────────────────

	private static boolean lookedThisRun;

	/**
	 * @param manual the user asked. Then "you are up to date" and failures are worth saying;
	 *               otherwise we say nothing.
	 */
	void check(boolean manual) {
		long now = System.currentTimeMillis();
		// lookedThisRun is static, so it resets only with the process: the first automatic check
		// after a launch always runs, and later ones need 15 minutes (900,000 ms) since the last
		// successful check. A manual check only yields to one already running.
		if (busy || (!manual && lookedThisRun && now - prefs.getLong("checked", 0) < EVERY)) return;
		lookedThisRun = true;
		busy = true;

		new Thread(() -> {
			try {
				// The request names the app and the current version code; the reply is read as
				// UTF-8 JSON, and a parse error lands in the same catch as a network failure.
				JSONObject m = new JSONObject(new String(fetch(CHECK_URL + "?app=" + BuildConfig.APP_KEY + "&have=" + BuildConfig.VERSION_CODE), "UTF-8"));
				// checked is written only after a reply has parsed, so a failed check leaves the
				// 15-minute window open.
				prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
				ui.post(() -> offer(m, manual));
			} catch (Exception e) {
				if (manual) ui.post(() -> toast("Couldn't check for updates. Check your internet."));
			} finally {
				busy = false;
			}
		}).start();
	}

	private void offer(JSONObject m, boolean manual) {
		if (act.isFinishing()) return;
		// A missing version_code reads as 0, which is never above VERSION_CODE, so it counts as no update.
		int code = m.optInt("version_code");
		if (!m.optBoolean("update", false) || code <= BuildConfig.VERSION_CODE) {
			if (manual) toast("You have the latest version (" + BuildConfig.VERSION_NAME + ").");
			return;
		}
		// A required update ignores snoozes and gets a dialog with no Later button, which back or
		// outside taps can't dismiss.
		boolean required = m.optBoolean("required", false);

		// Respect a "Later" for a day — unless the update is required.
		if (!manual && !required
			&& prefs.getInt("later", 0) == code
			&& System.currentTimeMillis() < prefs.getLong("later_until", 0)) return;

		String notes = m.optString("notes", "").trim();
		// A size of 0 or less leaves the size out of the message; otherwise it shows whole
		// kilobytes, at least 1, so 3,500,000 bytes reads as 3417 KB.
		long size = m.optLong("size", 0);

		AlertDialog.Builder d = new AlertDialog.Builder(act)
			.setTitle("Update " + act.getString(R.string.app_name))
			.setMessage("Version " + m.optString("version_name") + " is ready"
				+ (size > 0 ? " (" + Math.max(1, size / 1024) + " KB)" : "") + ". You have " + BuildConfig.VERSION_NAME + "."
				+ (notes.isEmpty() ? "" : "\n\nWhat's new:\n" + notes)
				+ (required ? "\n\nThis update is required." : ""))
			.setPositiveButton("Update now", (x, y) -> download(m))
			.setCancelable(!required);
		// Later stores the offered version code with a deadline SNOOZE (86,400,000 ms) ahead; an
		// offer with a different version code ignores the snooze.
		if (!required) {
			d.setNegativeButton("Later", (x, y) -> prefs.edit()
				.putInt("later", code).putLong("later_until", System.currentTimeMillis() + SNOOZE).apply());
		}
		d.show();
	}

	// ── Getting and checking the file ───────────────────────────────

	private void download(JSONObject m) {
		// Notifications need permission on 13+; ask now, before the app goes away to update.
		if (Build.VERSION.SDK_INT >= 33
			&& act.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
			// The permission result is not awaited; the download starts at once either way.
			act.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 71);
		}

		// In-dialog progress: the user asked for this, they are looking.
		LinearLayout box = new LinearLayout(act);
		box.setOrientation(LinearLayout.VERTICAL);
		// 22 dp in pixels: at density 2.0 that is 44 px at the sides and 22 px on top.
		int pad = (int) (22 * act.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad / 2, pad, 0);
		TextView label = new TextView(act);
		label.setText("Starting…");
		ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		box.addView(bar);
		box.addView(label);
		AlertDialog wait = new AlertDialog.Builder(act)
			.setTitle("Downloading version " + m.optString("version_name"))
			.setView(box).setCancelable(false).show();

		new Thread(() -> {
			// Keep the dialog up at least this long, so a fast download doesn't flash past.
			final long FLOOR = 900L;
			long started = System.currentTimeMillis();
			File out = UpdateFile.file(act);
			try {
				HttpURLConnection c = open(m.getString("url"));
				// Falls back to the manifest's size when the server sends no length; if both are
				// 0, the bar stays still and the label shows only the bytes received so far.
				long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : m.optLong("size", 0);
				MessageDigest sha = MessageDigest.getInstance("SHA-256");
				try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(out)) {
					byte[] buf = new byte[16384];
					int n; long got = 0;
					// The same bytes feed the file and the digest, so the checksum covers exactly
					// what was written. Each chunk posts a UI update; at 8,192 of 16,384 bytes the
					// bar reads 50.
					while ((n = in.read(buf)) > 0) {
						o.write(buf, 0, n); sha.update(buf, 0, n); got += n;
						final long g = got;
						ui.post(() -> {
							if (total > 0) bar.setProgress((int) (100 * g / total));
							label.setText(kb(g) + (total > 0 ? " of " + kb(total) : ""));
						});
					}
				}
				// hex gives lowercase and the comparison ignores case; a missing sha256 reads as
				// empty and fails, so the catch deletes the file.
				if (!hex(sha.digest()).equalsIgnoreCase(m.optString("sha256"))) throw new IOException("checksum");

				// A download that took 300 ms waits 600 ms more to reach FLOOR, plus the extra 600
				// ms below, 1,200 ms in all; one that took over 900 ms waits just 600.
				long wait_ms = Math.max(0, FLOOR - (System.currentTimeMillis() - started));
				ui.post(() -> { bar.setProgress(100); label.setText("Downloaded and checked ✓"); });
				ui.postDelayed(() -> {
					wait.dismiss();
					ready(m, out);
				}, wait_ms + 600);
			} catch (Exception e) {
				// Any failure, including a bad checksum, removes the partial file; Try again
				// starts the whole download over.
				out.delete();
				ui.post(() -> { wait.dismiss(); new AlertDialog.Builder(act)
					.setTitle("The update didn't download")
					.setMessage("Check your internet and try again.")
					.setPositiveButton("Try again", (x, y) -> download(m)).setNegativeButton("Later", null).show(); });
			}
		}).start();
	}

	private void ready(JSONObject m, File apk) {
		// ready runs after a delay, so the activity may be closing by then.
		if (act.isFinishing()) return;
		String app = act.getString(R.string.app_name);
		new AlertDialog.Builder(act)
			.setTitle("Ready to install version " + m.optString("version_name"))
			.setMessage("Tap Install, then Update on Android's screen.\n\n"
				+ app + " closes while it updates. When it's done you get \"" + app
				+ " updated ✓\" with Open and Done.")
			.setCancelable(false)
			.setPositiveButton("Install", (x, y) -> {
				// Remember which version we asked for: UpdatedReceiver and greet() only act when this is set.
				prefs.edit().putInt("updating_to", m.optInt("version_code")).apply();
				// updating_to is saved before the installer opens, because replacing the app ends
				// this process and nothing could be written afterwards.
				install(apk);
			}).setNegativeButton("Later", null).show();
	}

	// ── Handing it over ─────────────────────────────────────────────

	/** Android 8+ only lets an app install packages at all once the user has allowed this one. */
	private boolean canInstall() {
		return Build.VERSION.SDK_INT < 26 || act.getPackageManager().canRequestPackageInstalls();
	}

	private void install(File apk) {
		if (!canInstall()) {
			// Kept so onResume can continue with this file once the user returns with the
			// permission granted; Not now drops it.
			waiting = apk;
			new AlertDialog.Builder(act)
				.setTitle("Allow updates")
				.setMessage("Android asks once whether " + act.getString(R.string.app_name)
					+ " may install its own updates. On the next screen turn on \"Allow from this source\", then come back.")
				.setPositiveButton("Continue", (x, y) ->
					act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + act.getPackageName()))))
				.setNegativeButton("Not now", (x, y) -> waiting = null).show();
			return;
		}
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(UpdateFile.uri(act), "application/vnd.android.package-archive")
				// The installer runs in its own task and needs read access to the file's URI.
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			toast("Couldn't open the installer: " + e.getMessage());
		}
	}

	// ── Knowing it worked ───────────────────────────────────────────

	/** If this launch is the version we asked to install, say so exactly once. */
	void greet() {
		int was = prefs.getInt("updating_to", 0);
		// Acts only when updating_to is set and not above VERSION_CODE, the version this code reports; a
		// larger value stays in place untouched.
		if (was == 0 || was > BuildConfig.VERSION_CODE) return;
		// Clearing later as well drops any snooze left over from before the update.
		prefs.edit().remove("updating_to").remove("later").apply();

		// The post-install notification may still be on screen; this launch answers it, so take it down.
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) nm.cancel(UpdatedReceiver.ID);
		UpdateFile.file(act).delete();

		new AlertDialog.Builder(act)
			.setTitle("Updated ✓")
			.setMessage(act.getString(R.string.app_name) + " is now on version " + BuildConfig.VERSION_NAME + ".")
			.setPositiveButton("OK", null).show();
	}

	// ── Launch after install ────────────────────────────────────────

	/** True when this launch's intent carries the update-installed action. */
	boolean onIntent(Intent data) {
		return data != null && INSTALLED.equals(data.getAction());
	}

	// ── Plumbing ────────────────────────────────────────────────────

	private static HttpURLConnection open(String u) throws IOException {
		// getResponseCode sends the request, so any reply other than 200 fails here, before any
		// body is read, and lets the connection go; connecting waits up to 20 s, and each read up to 60 s.
		HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
		c.setConnectTimeout(20_000);
		c.setReadTimeout(60_000);
		c.setRequestProperty("User-Agent", "WorkspaceApp/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.APP_KEY + ")");
		int code = c.getResponseCode();
		if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code); }
		return c;
	}

	/** Reads a small response, stopping once 64 KB have been collected. */
	private static byte[] fetch(String u) throws IOException {
		try (InputStream in = open(u).getInputStream(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
			byte[] buf = new byte[8192]; int n;
			while ((n = in.read(buf)) > 0 && o.size() < 65536) o.write(buf, 0, n);
			return o.toByteArray();
		}
	}

	private static String kb(long b) {
		// 1,500,000 bytes gives "1.4 MB", 20,480 gives "20 KB", and anything under 1,024 still
		// shows "1 KB".
		return b >= 1_048_576 ? String.format("%.1f MB", b / 1_048_576.0) : Math.max(1, b / 1024) + " KB";
	}

	private static String hex(byte[] d) {
		StringBuilder s = new StringBuilder();
		// %02x formats a negative byte as its unsigned value, so every byte becomes exactly two
		// characters, 64 for a SHA-256 digest.
		for (byte b : d) s.append(String.format("%02x", b));
		return s.toString();
	}

	private void toast(String s) { Toast.makeText(act, s, Toast.LENGTH_LONG).show(); }
}
