/*
 * Stores the messaging push token in private preferences and passes it to the page. start asks
 * once for notification permission, then requests the token from Firebase Messaging; on success it
 * stores the token for the bridge's pushToken and dispatches it to the page as an event.
 */
package co.raldevio.workspace;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

final class Push {
    private static final String PREFS = "push";

    static String token(Context c) {
        // Empty until a token has been remembered.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }

    static void remember(Context c, String token) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("token", token == null ? "" : token).apply();
    }

    static void start(Activity a, WebView web) {
        // Android 13+: ask for the notification permission at most once per installation.
        if (Build.VERSION.SDK_INT >= 33
                && a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                && !a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("asked", false)) {
            // The flag is written before the request, so the prompt never returns, whatever the
            // answer.
            a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            a.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 72);
        }
        // fetch the token regardless of the answer
        try {
            // Any exception here is swallowed, leaving the stored token unchanged.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    // A null or empty token is neither stored nor sent.
                    if (token == null || token.isEmpty()) return;
                    remember(a, token);
                    // Only letters, digits, colon, underscore and hyphen survive, so the token
                    // cannot break out of the quoted JS string.
                    a.runOnUiThread(() -> web.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('raldevio-push-token',{detail:'"
                            + token.replaceAll("[^A-Za-z0-9:_\\-]", "") + "'}))", null));
                });
        } catch (Exception ignored) { }
    }
}
