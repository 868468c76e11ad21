/*
 * Builds the intents behind notification actions and runs those actions in the background.
 * onReceive reads the extras, chooses a reply or a mark-read call and posts JSON to the site from
 * a worker thread, while goAsync keeps the broadcast open until finish. The notification is found
 * again by its tag, with the tag's hashCode as its id, both for the cancel and for the notice that
 * replaces it.
 */
package co.raldevio.workspace;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Runs the notification's inline reply / mark-as-read without opening the app (so you
// can reply from the notification banner). Sends the call with the WebView's cookies,
// then removes the notification or turns it into an "Open to try again" prompt — never
// a fake "Sent".
public class NoteAction extends BroadcastReceiver {
    static final String TEXT = "text";   // RemoteInput result key

    /**
     * The action string includes what and tag because extras don't count in Intent.filterEquals,
     * so PendingIntents for different notifications stay separate; a key missing from kv becomes a
     * null extra.
     */
    static Intent intent(Context c, String what, String tag, java.util.Map<String, String> kv) {
        return new Intent(c, NoteAction.class)
            .setAction("co.raldevio.note." + what + "." + tag)
            .putExtra("what", what).putExtra("tag", tag)
            .putExtra("ch", kv.get("ch")).putExtra("mid", kv.get("mid"))
            .putExtra("title", kv.get("title"));
    }

    @Override public void onReceive(Context c, Intent intent) {
        String what = intent.getStringExtra("what");
        String tag = intent.getStringExtra("tag");
        String ch = intent.getStringExtra("ch");
        String mid = intent.getStringExtra("mid");
        String title = intent.getStringExtra("title");
        // An intent without what or tag is dropped before any work is done.
        if (what == null || tag == null) return;

        Bundle ri = RemoteInput.getResultsFromIntent(intent);
        CharSequence t = ri == null ? null : ri.getCharSequence(TEXT);
        final String text = t == null ? "" : t.toString().trim();
        // A blank reply sends nothing, while any other what goes ahead without text.
        if ("reply".equals(what) && text.isEmpty()) return;

        // session cookies for the site; the call itself runs off the UI thread
        String cookie = null;
        // Any exception from CookieManager leaves cookie null, and the call then goes out without
        // a Cookie header.
        try { cookie = CookieManager.getInstance().getCookie("https://inbox.example/"); } catch (Exception ignored) { }
        final String fc = cookie;
        Context app = c.getApplicationContext();
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            int code = 0;
            try {
                JSONObject body = new JSONObject();
                String path;
                // Any what other than reply is sent as a mark-read carrying only mid.
                if ("reply".equals(what)) {
                    path = "api/chat/reply";
                    body.put("ch", ch).put("to", mid).put("text", text);
                } else {
                    path = "api/read";
                    body.put("mid", mid);
                }
                code = post(path, body, fc);
            } catch (IOException | JSONException e) { code = 0; }

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                if (code >= 200 && code < 300) {
                    nm.cancel(tag, tag.hashCode());   // remove, don't claim "Sent"
                } else {
                    // Example: 401 gives the sign-in notice, 0 the connection notice, and any
                    // other status such as 500 gives "Not sent".
                    String why = code == 401 ? "Open the app and sign in, then try again."
                        : code == 0 ? "No connection. Open the app to try again."
                        : "Not sent. Open the app to try again.";
                    Notification.Builder b = Build.VERSION.SDK_INT >= 26
                        ? new Notification.Builder(app, PushService.CHANNEL)
                        : new Notification.Builder(app);
                    b.setSmallIcon(R.drawable.ic_stat).setColor(0xFFE8850C)
                        .setContentTitle(title == null ? "Raldevio" : title)
                        .setContentText(why).setOnlyAlertOnce(true).setAutoCancel(true);
                    // A SecurityException is ignored so that finish below still runs.
                    try { nm.notify(tag, tag.hashCode(), b.build()); } catch (SecurityException ignored) { }
                }
            }
            // Runs on every path; without it the broadcast would stay pending until the system
            // times it out.
            pr.finish();
        }).start();
    }

    /**
     * Returns the HTTP status; connect and read are limited to 15 and 20 seconds, and the Cookie
     * header is sent only when a cookie was found.
     */
    private static int post(String path, JSONObject body, String cookie) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("https://inbox.example/" + path).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("X-Requested-With", "raldevio-mail");
            if (cookie != null && !cookie.isEmpty()) con.setRequestProperty("Cookie", cookie);
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = con.getOutputStream()) { os.write(b); }
            return con.getResponseCode();
        } finally { con.disconnect(); }
    }
}
